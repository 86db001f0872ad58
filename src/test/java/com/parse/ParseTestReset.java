package com.parse;

/** Lets each test's Application initialise Parse again (Parse.destroy is package-private). */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void reset() {
        if (Parse.isInitialized()) Parse.destroy();
    }
}
