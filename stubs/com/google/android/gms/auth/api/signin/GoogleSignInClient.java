/*
 * Stand-in for Google Sign-In (Google Play services), which is not rebuilt here: only the members
 * that the account library calls. No Google service is reached; the signed-in account (its id and
 * id token) comes back in the result intent of the sign-in intent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** The sign-in answers with the extras id and id_token. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
