/*
 * Checks the LBStringUtils text helpers on fixed inputs: search normalisation, tag replacement,
 * BBCode to HTML or plain text, title case and Facebook page addresses.
 */
package com.cydetia.sfc.Utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LBStringUtilsTest {

    @Test
    public void searchFormIsLowerCaseWithoutAccents() {
        // Outer spaces are trimmed, the doubled inner space becomes one, É becomes e, letters go
        // to lower case and the hyphen stays. A null input gives null.
        assertEquals("paris saint-germain elite", LBStringUtils.stringForSearch("  Paris Saint-Germain  Élite "));
        assertNull(LBStringUtils.stringForSearch(null));
    }

    @Test
    public void tagsAreReplacedAndUnknownTagsKept() {
        HashMap<String, String> tags = new HashMap<>();
        tags.put("[[HostName]]", "Ann");
        // A tag mapped to null and a tag with no entry are both left as written.
        tags.put("[[TeamName1]]", null);
        assertEquals("Ann hosts [[TeamName1]] - [[TeamName2]]", LBStringUtils.stringWithTag("[[HostName]] hosts [[TeamName1]] - [[TeamName2]]", tags));
    }

    @Test
    public void bbCodeBecomesHtmlOrPlainText() {
        // BBCode bold becomes <b>, the newline becomes <br>, [url=...] becomes a link and
        // plain-text angle brackets are escaped. The plain form drops the tags but keeps the
        // newline and the brackets.
        String bb = "[b]Ann[/b] invites you\n[url=https://x.example]see[/url] <now>";
        assertEquals("<b>Ann</b> invites you<br><a href=\"https://x.example\">see</a> &lt;now&gt;", LBStringUtils.bbCodeToHTML(bb));
        assertEquals("Ann invites you\nsee <now>", LBStringUtils.bbCodeToString(bb));
    }

    @Test
    public void titleCaseStartsEveryWord() {
        // Only the first letter of each word is raised; digits and punctuation pass through
        // unchanged.
        assertEquals("Mardi 12 Mars - 14:30", LBStringUtils.toTitleCase("mardi 12 mars - 14:30"));
    }

    @Test
    public void facebookPageBecomesAWebAddressWithoutTheApp() {
        // A bare address and an http www address both become the https www form, and a blank input
        // gives null.
        assertEquals("https://www.facebook.com/lebar", LBStringUtils.formatFacebookPageURLIfPossible(org.robolectric.RuntimeEnvironment.getApplication(), "facebook.com/lebar"));
        assertEquals("https://www.facebook.com/lebar", LBStringUtils.formatFacebookPageURLIfPossible(org.robolectric.RuntimeEnvironment.getApplication(), "http://www.facebook.com/lebar"));
        assertNull(LBStringUtils.formatFacebookPageURLIfPossible(org.robolectric.RuntimeEnvironment.getApplication(), " "));
    }
}
