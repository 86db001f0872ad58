/* Stand-in for Google Play services (not available on these machines): only the members the app calls. */
package com.google.android.gms.common.api;

/** An API a GoogleApiClient is built for. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
