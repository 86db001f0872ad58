/*
 * Refreshing the unread-message count for a user not yet saved on the server must finish at once
 * and reset the stored count. The test seeds a count of 4 in the "SFC" preferences and signs out,
 * then checks that the callback has run and that the stored count reads 0.
 */
package com.cydetia.sfc.User;

import android.content.Context;

import com.cydetia.sfc.Callback.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    @Test
    public void aUserNotYetSavedHasNoUnreadMessage() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putInt("lastUnreadMessageCount", 4).commit();
        // after signing out, the automatic user is a new one, not yet saved
        com.parse.ParseUser.logOut();
        // A one-element array lets the anonymous callback set a flag the test can read; asserting
        // it right after refreshMessageCount means the callback must run before that call returns.
        final boolean[] called = {false};
        UserActivity.refreshMessageCount(context, new Callback() {
            @Override
            public void done() {
                called[0] = true;
            }
        });
        assertTrue(called[0]);
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, context.getSharedPreferences("SFC", Context.MODE_PRIVATE).getInt("lastUnreadMessageCount", -1));
    }
}
