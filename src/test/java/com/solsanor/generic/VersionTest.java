/*
 * Tests that Version orders dotted strings part by part as numbers, so 1.0.10 ranks above 1.0.9
 * and 1.2 below 1.10, and that it refuses a string with a non-numeric suffix.
 */
package com.solsanor.generic;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VersionTest {

    @Test
    public void comparesEachDottedPartAsANumber() {
        assertTrue(new Version("1.0.10").compareTo(new Version("1.0.9")) > 0);
        assertTrue(new Version("1.2").compareTo(new Version("1.10")) < 0);
        // The shorter string is expected to compare equal here, so missing parts act as zeros.
        assertEquals(0, new Version("1.0").compareTo(new Version("1.0.0")));
        assertTrue(new Version("2").compareTo(new Version("1.9.9")) > 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesWhatIsNotADottedNumber() {
        new Version("1.0-beta");
    }
}
