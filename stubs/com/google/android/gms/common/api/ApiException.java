/*
 * Stand-in for Google Sign-In (Google Play services), which is not rebuilt here: only the members
 * that the account library calls. No Google service is reached; the signed-in account (its id and
 * id token) comes back in the result intent of the sign-in intent.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
