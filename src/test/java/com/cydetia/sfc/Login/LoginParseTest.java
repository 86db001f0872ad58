package com.cydetia.sfc.Login;

import com.cydetia.sfc.Backend;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginParseTest {

    @Test
    public void signUpThenLogInWithTheSameAddress() throws Exception {
        final String email = "fan" + UUID.randomUUID() + "@example.com";
        final ParseException[] result = new ParseException[1];
        final boolean[] done = {false};
        ParseUserLoginManager.sfcSignup(email, "Fan One", "pw123456", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                result[0] = e;
                done[0] = true;
            }
        });
        Backend.await(() -> done[0]);
        assertNull(result[0]);
        assertTrue(ParseUserLoginManager.isUserLoggedProperly());
        assertEquals("Fan One", ParseUser.getCurrentUser().getString("additional"));
        String id = ParseUser.getCurrentUser().getObjectId();

        ParseUser.logOut();
        done[0] = false;
        final boolean[] succeeded = {false};
        ParseUserLoginManager.sfcLoginInBackground(email.toUpperCase(), "pw123456", (succeed, e, isNew) -> {
            succeeded[0] = succeed;
            done[0] = true;
        });
        Backend.await(() -> done[0]);
        assertTrue(succeeded[0]);
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        assertFalse(ParseUser.getCurrentUser().getString("searchString").isEmpty());
    }
}
