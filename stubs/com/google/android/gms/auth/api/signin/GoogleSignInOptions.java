/*
 * Stand-in for Google Sign-In (Google Play services), which is not rebuilt here: only the members
 * that the account library calls. No Google service is reached; the signed-in account (its id and
 * id token) comes back in the result intent of the sign-in intent.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
