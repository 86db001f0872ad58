/*
 * Parses dotted numeric versions and orders them part by part from the left, with missing parts
 * taken as 0.
 */
package com.solsanor.generic;

/**
 * A dotted numeric version such as "1.0.5". Missing parts count as 0, so "1.0" equals "1.0.0".
 * Anything but digits and dots throws IllegalArgumentException.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        if (version == null) throw new IllegalArgumentException("Version can not be null");
        // The whole string must match, so "", "1." and "1..2" are rejected. Leading zeros are
        // kept, and "01" later compares equal to "1".
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) throw new IllegalArgumentException("Invalid version format: " + version);
        this.version = version;
    }

    @Override
    public int compareTo(Version that) {
        // Any version sorts after null.
        if (that == null) return 1;
        String[] these = version.split("\\.");
        String[] those = that.version.split("\\.");
        int length = Math.max(these.length, those.length);
        for (int i = 0; i < length; i++) {
            // Example: "1.10" against "1.9" gives 10 > 9 at the second part, so the result is 1. A
            // part beyond long's range makes parseLong throw NumberFormatException.
            long a = i < these.length ? Long.parseLong(these[i]) : 0;
            long b = i < those.length ? Long.parseLong(those[i]) : 0;
            if (a != b) return a < b ? -1 : 1;
        }
        return 0;
    }
}
