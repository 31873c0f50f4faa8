/*
 * Stand-in for the Facebook Android SDK, which is not rebuilt here: only the members that the
 * account library calls. No Facebook service is reached; the signed-in account (its id and token)
 * comes back in the result intent of the sign-in that LoginManager starts.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
