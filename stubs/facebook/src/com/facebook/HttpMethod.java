/* Stand-in for Facebook sign-in and the Graph API (a sign-in service not available here): only the members the app calls. */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
