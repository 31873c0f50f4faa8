/*
 * Stand-in for the Facebook Android SDK, which is not rebuilt here: only the members that the
 * account library calls. No Facebook service is reached; the signed-in account (its id and token)
 * comes back in the result intent of the sign-in that LoginManager starts.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
