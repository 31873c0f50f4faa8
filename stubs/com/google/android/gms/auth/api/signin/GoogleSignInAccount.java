/*
 * Stand-in for Google Sign-In (Google Play services), which is not rebuilt here: only the members
 * that the account library calls. No Google service is reached; the signed-in account (its id and
 * id token) comes back in the result intent of the sign-in intent.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
