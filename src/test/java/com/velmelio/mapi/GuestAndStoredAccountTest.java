/*
 * Drives the account activity through guest (device) login, the stored-account screen, clearing a
 * stored account and binding a stored guest to an email account, and checks both the user the
 * activity returns and the user CommAPI keeps as logged in. Before each test the terms are agreed
 * and the Android ID is fixed, so guest() logins reach one guest account until the ID changes. A
 * stored user makes start() open on the stored-account layout, labelled with the account's kind.
 * Three tests end by starting a request and calling leaveBeforeTheAnswer straight away.
 */
package com.velmelio.mapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.ui.LoginFragment;
import com.velmelio.mapi.ui.MAPIAccountActivity;
import com.velmelio.mapi.ui.SignUpFragment;
import com.velmelio.mapi.util.MAPISettingUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GuestAndStoredAccountTest extends AppTestBase {

    @Before
    public void agreedOnThisDevice() {
        // Agreeing first keeps the agreement dialog, shown on a first start, from covering the
        // login screens these tests click through.
        agreeToTerms();
        // Guest accounts follow this ID: changing it later in a test gives a different guest id.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
    }

    private static MAPIUser guest() throws InterruptedException {
        // Blocks on await until CommAPI's callback answers, then casts the result data. The guest
        // also becomes CommAPI's login user, which is why a later start() shows it as "GUEST".
        return (MAPIUser) await(cb -> CommAPI.getInstance().doDeviceLogin(cb)).getData();
    }

    @Test
    public void guestLoginConfirmsThenLogsInWithThisDevice() throws Exception {
        MAPIAccountActivity activity = start();
        click(activity, R.id.login_mode_draviza_btn);
        // The guest button sits on the draviza mode screen and is visible with default settings;
        // turning the guest setting off hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guest_button).getVisibility());
        click(activity, R.id.guest_button);
        // Guest login asks for confirmation first, and the device login goes ahead after the
        // positive button.
        clickDialogButton(R.id.positiveButton);
        // The login answer comes back asynchronously, so the test waits for the activity to finish
        // with its result before reading it.
        waitUntil(activity::isFinishing);
        MAPIUser user = returnedUser(activity);
        assertEquals("devicelogin", user.getOpenType());
        // the same device gets the same guest account, another device another one
        assertEquals(user.getId(), guest().getId());
        // Changing the Android ID alone gives a different guest id on the next device login.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-43");
        assertNotEquals(user.getId(), guest().getId());

        // With no stored user, the new activity opens on the login mode buttons rather than the
        // stored-account screen.
        CommAPI.getInstance().clearLoginUser();
        activity = start();
        click(activity, R.id.login_mode_draviza_btn);
        click(activity, R.id.guest_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The guest login has been confirmed but its answer is not awaited before leaving.
        leaveBeforeTheAnswer();
    }

    @Test
    public void guestButtonHiddenWhenGuestsAreOff() {
        // The setting is written before start(), so the activity reads it when it builds its
        // screens.
        MAPISettingUtils.setSetting(context(), "_mapi_guest_enable", false);
        MAPIAccountActivity activity = start();
        click(activity, R.id.login_mode_draviza_btn);
        assertEquals(View.GONE, activity.findViewById(R.id.guest_button).getVisibility());
    }

    @Test
    public void storedAccountContinuesWithAFreshUser() throws Exception {
        // Registering and then logging in leaves a stored user, so start() skips the mode
        // selection.
        register("stored@example.com", "secret1");
        MAPIUser stored = (MAPIUser) await(cb -> CommAPI.getInstance().doUserLogin("stored@example.com", "secret1", cb)).getData();
        MAPIAccountActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_account_select_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.select_mode_layout).getVisibility());
        // The label shows the stored account's kind in upper case: "DRAVIZA" here, "GUEST" and
        // "FACEBOOK" in the other tests.
        assertEquals("DRAVIZA", ((TextView) activity.findViewById(R.id.account_type_text_view)).getText().toString());

        // A stored email account continues without a dialog, unlike a stored guest.
        click(activity, R.id.login_button);
        waitUntil(activity::isFinishing);
        MAPIUser user = returnedUser(activity);
        assertEquals(stored.getId(), user.getId());
        // Same id but a new token: continuing logs in again against the server rather than handing
        // back the stored token.
        assertNotEquals(stored.getToken(), user.getToken());

        // A second continuation is started and left before its answer.
        start().findViewById(R.id.login_button).performClick();
        leaveBeforeTheAnswer();
    }

    @Test
    public void storedGuestConfirmsAndCanOpenBindSignUp() throws Exception {
        MAPIUser stored = guest();
        MAPIAccountActivity activity = start();
        assertEquals("GUEST", ((TextView) activity.findViewById(R.id.account_type_text_view)).getText().toString());
        click(activity, R.id.login_button);
        // For a stored guest, the positive button continues as that guest and keeps the same id.
        clickDialogButton(R.id.positiveButton);
        waitUntil(activity::isFinishing);
        assertEquals(stored.getId(), returnedUser(activity).getId());

        activity = start();
        click(activity, R.id.login_button);
        // The negative button leads to a second dialog whose new-account button opens
        // SignUpFragment in main_content with action "newAccount".
        clickDialogButton(R.id.negativeButton);
        clickDialogButton(R.id.new_acount_button);
        SignUpFragment signUp = (SignUpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals("newAccount", signUp.getArguments().getString("action"));

        // with no stored user nothing is sent, and nothing is left waiting
        CommAPI.getInstance().clearLoginUser();
        type(activity, R.id.email_edit_text, "bind@example.com");
        type(activity, R.id.password_edit_text, "secret1");
        type(activity, R.id.password_confirm_edit_text, "secret1");
        click(activity, R.id.register_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void clearingTheStoredAccountEndsTheSessions() throws Exception {
        MAPIAccountActivity activity = start();
        click(activity, R.id.login_mode_facebook_btn);
        // A RESULT_OK answer with a user id completes the Facebook sign-in, which also sets the
        // current AccessToken.
        answerStarted(activity, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-clear"));
        waitUntil(activity::isFinishing);
        assertTrue(AccessToken.getCurrentAccessToken() != null);

        activity = start();
        assertEquals("FACEBOOK", ((TextView) activity.findViewById(R.id.account_type_text_view)).getText().toString());
        // Clearing asks for confirmation, then drops the stored user and the Facebook token and
        // switches the same activity back to the mode selection.
        click(activity, R.id.clear_btn);
        clickDialogButton(R.id.positiveButton);
        assertNull(CommAPI.getInstance().getLoginUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_mode_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_account_select_layout).getVisibility());
    }

    @Test
    public void boundGuestLogsInByEmailToTheSameAccount() throws Exception {
        MAPIUser stored = guest();
        MAPIAccountActivity activity = start();
        // A successful bind shows "Request Success", moves to LoginFragment and clears the stored
        // user, so the account has to be logged into again by email.
        bindStoredGuest(activity, "bound@example.com");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LoginFragment);
        assertEquals("Request Success", ShadowToast.getTextOfLatestToast());
        assertNull(CommAPI.getInstance().getLoginUser());

        MAPIUser user = logIn(activity, "bound@example.com", "secret1");
        assertEquals(stored.getId(), user.getId());
        // The id stays the guest's, but the open type changes from "devicelogin" to "draviza".
        assertEquals("draviza", user.getOpenType());
        assertFalse(stored.getOpenType().equals(user.getOpenType()));

        // Another device login leaves a stored guest again, so the next bind can start from the
        // stored-account screen.
        guest();
        bindStoredGuest(start(), "bound-too@example.com");
        leaveBeforeTheAnswer();
    }

    /** Binds the stored guest to a new email account through the screens; the answer is not awaited. */
    private static void bindStoredGuest(MAPIAccountActivity activity, String email) {
        click(activity, R.id.login_button);
        // Turning down the guest continuation and picking a new account reaches the same sign-up
        // screen as in storedGuestConfirmsAndCanOpenBindSignUp.
        clickDialogButton(R.id.negativeButton);
        clickDialogButton(R.id.new_acount_button);
        type(activity, R.id.email_edit_text, email);
        type(activity, R.id.password_edit_text, "secret1");
        type(activity, R.id.password_confirm_edit_text, "secret1");
        // Callers either wait for the next screen themselves or leave at once.
        activity.findViewById(R.id.register_button).performClick();
    }
}
