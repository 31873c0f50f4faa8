/*
 * Checks how the account activity handles the answers of the Facebook and Google sign-in
 * activities and of a nested login activity it starts. answerStarted replies to the activity the
 * screen started and returns the request code it was started with. A successful reply is turned
 * into a login with the account server, and the activity then finishes, returning that user. A
 * canceled reply leaves the activity open with a toast. The Facebook and Google tests end in
 * leaveWhileSigningIn, which replies and leaves before the server answers.
 */
package com.velmelio.mapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.ui.MAPIAccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInResultTest extends AppTestBase {

    @Before
    public void agreed() {
        agreeToTerms();
    }

    @Test
    public void facebookSignInLogsInAndReturnsTheUser() throws Exception {
        MAPIAccountActivity activity = start();
        click(activity, R.id.login_mode_facebook_btn);
        // "user_id" comes back as the user's Facebook id and "access_token" as the current
        // AccessToken's token.
        Intent account = new Intent().putExtra("user_id", "fb-1").putExtra("access_token", "fb-token");
        // Fails if the Facebook sign-in was started under any request code but 64206.
        assertEquals(64206, answerStarted(activity, Activity.RESULT_OK, account));
        waitUntil(activity::isFinishing);
        MAPIUser user = returnedUser(activity);
        assertEquals("facebook", user.getOpenType());
        assertEquals("fb-1", user.getFacebookId());
        // The returned user is also kept as CommAPI's login user.
        assertEquals("fb-1", CommAPI.getInstance().getLoginUser().getFacebookId());
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());

        // a second sign-in with the same Facebook id reaches the same account
        activity = start();
        click(activity, R.id.login_mode_facebook_btn);
        answerStarted(activity, Activity.RESULT_OK, account);
        waitUntil(activity::isFinishing);
        assertEquals(user.getId(), returnedUser(activity).getId());

        // Cleared first because leaveWhileSigningIn waits on getLoginUser becoming non-null, which
        // would hold at once with a user still stored.
        CommAPI.getInstance().clearLoginUser();
        leaveWhileSigningIn(R.id.login_mode_facebook_btn, account);
    }

    /** Answers the sign-in, then the player leaves before the account server's answer comes back. */
    private static void leaveWhileSigningIn(int buttonId, Intent account) throws InterruptedException {
        MAPIAccountActivity activity = start();
        click(activity, buttonId);
        // The reply goes straight through the shadow, with no request-code check, and the activity
        // is not waited on before leaving.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, account);
        leaveBeforeTheAnswer(() -> CommAPI.getInstance().getLoginUser() != null);
    }

    @Test
    public void cancelledFacebookSignInStaysWithAMessage() {
        MAPIAccountActivity activity = start();
        click(activity, R.id.login_mode_facebook_btn);
        // A canceled Facebook reply carries no data at all.
        answerStarted(activity, Activity.RESULT_CANCELED, null);
        assertEquals("Facebook login canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void googleSignInLogsInAndReturnsTheUser() throws Exception {
        MAPIAccountActivity activity = start();
        click(activity, R.id.login_mode_google_btn);
        // Google's reply uses "id" and "id_token" extras instead of Facebook's names.
        Intent account = new Intent().putExtra("id", "g-1").putExtra("id_token", "g-token");
        assertEquals(19872, answerStarted(activity, Activity.RESULT_OK, account));
        waitUntil(activity::isFinishing);
        MAPIUser user = returnedUser(activity);
        assertEquals("google", user.getOpenType());
        assertEquals(user.getId(), CommAPI.getInstance().getLoginUser().getId());

        CommAPI.getInstance().clearLoginUser();
        leaveWhileSigningIn(R.id.login_mode_google_btn, account);
    }

    @Test
    public void cancelledGoogleSignInStaysWithAMessage() {
        MAPIAccountActivity activity = start();
        click(activity, R.id.login_mode_google_btn);
        answerStarted(activity, Activity.RESULT_CANCELED, new Intent());
        // Only the start of the toast is compared, since it begins with the code 12501 rather than
        // a fixed sentence.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("12501"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nestedLoginResultIsHandedOn() throws Exception {
        MAPIUser registered = register("nested@example.com", "secret1");
        MAPIAccountActivity activity = start();
        activity.startActivityForResult(new Intent("nested.login"), 19870);
        // A reply to the nested request with no "data" extra is ignored and the activity stays
        // open.
        answerStarted(activity, Activity.RESULT_OK, new Intent());
        assertFalse(activity.isFinishing());

        activity.startActivityForResult(new Intent("nested.login"), 19870);
        answerStarted(activity, Activity.RESULT_OK, new Intent().putExtra("data", registered));
        // With a user under "data" the activity finishes at once, with no waiting, and returns
        // that same user.
        assertTrue(activity.isFinishing());
        assertEquals(registered.getId(), returnedUser(activity).getId());
    }
}
