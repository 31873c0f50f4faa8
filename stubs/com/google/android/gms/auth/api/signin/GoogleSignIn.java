/*
 * Stand-in for Google Sign-In (Google Play services), which is not rebuilt here: only the members
 * that the account library calls. No Google service is reached; the signed-in account (its id and
 * id token) comes back in the result intent of the sign-in intent.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** A result without an account id is a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED, "Google sign-in cancelled"));
        }
        return new Task<GoogleSignInAccount>(new GoogleSignInAccount(id, data.getStringExtra("id_token")), null);
    }
}
