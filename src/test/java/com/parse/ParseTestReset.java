package com.parse;

/** Lets each test's Application initialise Parse again (Parse.destroy is package-private). */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void reset() {
        if (!Parse.isInitialized()) return;
        // a command cache built while the network permission was missing has no connectivity
        // notifier, and destroy() stops on it: the rest of destroy() is done here then
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        Parse.eventuallyQueue = null;
        try {
            if (queue != null) queue.onDestroy();
        } catch (NullPointerException e) {
            // no connectivity notifier to unregister
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        Parse.setLocalDatastore(null);
    }
}
