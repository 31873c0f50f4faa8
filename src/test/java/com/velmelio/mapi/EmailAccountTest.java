/*
 * End-to-end tests of email login, registration, password reset and remembered accounts, run
 * through MAPIAccountActivity against the account server. Terms are agreed before each test. Input
 * errors found on the device are checked right after the click. Server errors are awaited as
 * toasts of the mapi_ret_error_code strings. Several tests end by leaving the screen while a
 * request is out, to show that a late answer does not fail.
 */
package com.velmelio.mapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.ui.ForgetPasswordFragment;
import com.velmelio.mapi.ui.LoginFragment;
import com.velmelio.mapi.ui.MAPIAccountActivity;
import com.velmelio.mapi.ui.SignUpFragment;
import com.velmelio.mapi.util.MAPISettingUtils;
import com.velmelio.mapi.util.Repository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class EmailAccountTest extends AppTestBase {

    @Before
    public void agreed() {
        agreeToTerms();
    }

    private static Fragment screen(MAPIAccountActivity activity) {
        // The fragment in main_content is whichever screen is current.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static MAPIAccountActivity loginScreen() {
        MAPIAccountActivity activity = start();
        // The first screen offers the login modes; this button opens the email login screen.
        click(activity, R.id.login_mode_draviza_btn);
        return activity;
    }

    private static String text(int id) {
        return context().getString(id);
    }

    @Test
    public void selectionOpensEmailLoginOrFinishes() {
        MAPIAccountActivity activity = loginScreen();
        assertTrue(screen(activity) instanceof LoginFragment);

        activity = start();
        click(activity, R.id.cancel_button);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailLoginReturnsTheUser() throws Exception {
        MAPIUser registered = register("player@example.com", "secret1");
        MAPIUser user = logIn(loginScreen(), "player@example.com", "secret1");
        // Login returns the registered id with a new token, and the same user is stored as the
        // login user.
        assertEquals(registered.getId(), user.getId());
        assertEquals("draviza", user.getOpenType());
        assertNotEquals(registered.getToken(), user.getToken());
        assertEquals(user.getId(), CommAPI.getInstance().getLoginUser().getId());

        MAPIAccountActivity activity = loginScreen();
        type(activity, R.id.email_edit_text, "player@example.com");
        type(activity, R.id.password_edit_text, "secret1");
        // performClick without idling leaves the request still out when the screen is left.
        activity.findViewById(R.id.login_button).performClick();
        leaveBeforeTheAnswer();

        // without the setting, a release build reaches its own server over HTTPS
        MAPISettingUtils.setSetting(context(), "_mapi_server_url", "");
        assertTrue(CommAPI.getInstance().getServiceUrl().startsWith("https://"));
    }

    @Test
    public void emailLoginErrorsAreShown() throws Exception {
        register("known@example.com", "secret1");
        MAPIAccountActivity activity = loginScreen();
        type(activity, R.id.email_edit_text, "not-an-email");
        type(activity, R.id.password_edit_text, "secret1");
        click(activity, R.id.login_button);
        // Format and empty checks run without a request, so the toast is there right after the
        // click.
        assertEquals(text(R.string.mapi_error_email_format_incorrect), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.email_edit_text, "known@example.com");
        // A password of only spaces counts as empty.
        type(activity, R.id.password_edit_text, "  ");
        click(activity, R.id.login_button);
        assertEquals(text(R.string.mapi_error_password_empty), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.password_edit_text, "wrong-password");
        click(activity, R.id.login_button);
        // A wrong password for a known email comes back with the 503 message, and an unknown email
        // below with the 502 message.
        waitForToast(R.string.mapi_ret_error_code_503);

        type(activity, R.id.email_edit_text, "nobody@example.com");
        click(activity, R.id.login_button);
        waitForToast(R.string.mapi_ret_error_code_502);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noAnswerEndsInTheCallbackWithAFailure() throws Exception {
        // The test expects nothing to answer at this address, so post() reports the non-200 status
        // code with no data.
        MAPISettingUtils.setSetting(context(), "_mapi_server_url", "http://127.0.0.1:9/gameGate");
        ResultModel rm = await(cb -> CommAPI.getInstance().doUserLogin("a@example.com", "secret1", cb));
        assertNotEquals(0, rm.getStatusCode());
        assertNull(rm.getData());
    }

    @Test
    public void rememberedAccountsFillListAndClear() throws Exception {
        register("first@example.com", "secret1");
        register("second@example.com", "secret2");
        logIn(loginScreen(), "first@example.com", "secret1");
        logIn(loginScreen(), "second@example.com", "secret2");
        // Each successful login with remembering on adds one entry to the list.
        assertEquals(2, Repository.getRememberUserList(context()).size());

        MAPIAccountActivity activity = loginScreen();
        EditText email = activity.findViewById(R.id.email_edit_text);
        EditText password = activity.findViewById(R.id.password_edit_text);
        // The fields are filled from the most recent login, while list row 0 holds the first one.
        assertEquals("second@example.com", email.getText().toString());
        assertEquals("secret2", password.getText().toString());

        click(activity, R.id.show_user_list_image_view);
        PopupWindow popup = popup(screen(activity));
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // Choosing a row fills both fields and closes the popup.
        list.performItemClick(null, 0, 0);
        assertEquals("first@example.com", email.getText().toString());
        assertEquals("secret1", password.getText().toString());
        assertFalse(popup.isShowing());

        // The clear button in row 0 removes the first account and leaves the second.
        list.getAdapter().getView(0, null, list).findViewById(R.id.clear_account_btn).performClick();
        assertEquals(1, Repository.getRememberUserList(context()).size());
        assertEquals("second@example.com", Repository.getRememberUserList(context()).get(0).getEmail());

        // show / hide password
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(activity, R.id.show_hidden_password_image_view);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(activity, R.id.show_hidden_password_image_view);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void uncheckedRememberBoxSavesNothing() throws Exception {
        register("forget-me@example.com", "secret1");
        MAPIAccountActivity activity = loginScreen();
        ((CheckBox) activity.findViewById(R.id.remember_user_check_box)).setChecked(false);
        assertFalse(CommAPI.getInstance().isUserRemember());
        logIn(activity, "forget-me@example.com", "secret1");
        // With nothing ever saved, the list is null rather than empty.
        assertNull(Repository.getRememberUserList(context()));

        activity = loginScreen();
        // The unchecked state survives into the next screen, and the fields stay empty.
        assertFalse(((CheckBox) activity.findViewById(R.id.remember_user_check_box)).isChecked());
        assertEquals("", ((EditText) activity.findViewById(R.id.email_edit_text)).getText().toString());
    }

    private static PopupWindow popup(Fragment login) throws Exception {
        // The popup is read from the private field popupWindow, so renaming that field breaks this
        // test.
        Field field = LoginFragment.class.getDeclaredField("popupWindow");
        field.setAccessible(true);
        return (PopupWindow) field.get(login);
    }

    @Test
    public void registerChecksInputAndGoesBack() throws Exception {
        MAPIAccountActivity activity = loginScreen();
        click(activity, R.id.register_button);
        assertTrue(screen(activity) instanceof SignUpFragment);

        // Checks run in this order: email format, then password rule, then confirmation. Example:
        // "12345" with a matching confirmation gets the 512 message, and "123456" against "12345"
        // gets the mismatch message.
        type(activity, R.id.email_edit_text, "bad@");
        click(activity, R.id.register_button);
        assertEquals(text(R.string.mapi_error_email_format_incorrect), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.email_edit_text, "new@example.com");
        type(activity, R.id.password_edit_text, "12345");
        type(activity, R.id.password_confirm_edit_text, "12345");
        click(activity, R.id.register_button);
        assertEquals(text(R.string.mapi_ret_error_code_512), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.password_edit_text, "123456");
        click(activity, R.id.register_button);
        assertEquals(text(R.string.mapi_error_password_not_equal_confim_password), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.password_confirm_edit_text, "123456");
        click(activity, R.id.register_button);
        // A successful registration returns to the login screen and shows the "Register Success"
        // toast.
        waitUntil(() -> screen(activity) instanceof LoginFragment);
        assertEquals("Register Success", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.register_button);
        type(activity, R.id.email_edit_text, "new@example.com");
        type(activity, R.id.password_edit_text, "123456");
        type(activity, R.id.password_confirm_edit_text, "123456");
        click(activity, R.id.register_button);
        // Registering the same email again gets the 501 message, and the sign-up screen stays
        // open.
        waitForToast(R.string.mapi_ret_error_code_501);
        assertTrue(screen(activity) instanceof SignUpFragment);

        type(activity, R.id.email_edit_text, "newer@example.com");
        // The passwords typed above are still in place, so only the email changes before leaving.
        activity.findViewById(R.id.register_button).performClick();
        leaveBeforeTheAnswer();
    }

    @Test
    public void forgottenPasswordChecksEmailAndGoesBack() throws Exception {
        register("lost@example.com", "secret1");
        MAPIAccountActivity activity = loginScreen();
        click(activity, R.id.find_password_text_view);
        assertTrue(screen(activity) instanceof ForgetPasswordFragment);

        // "lost" fails the format check on the device, and an unknown address gets the 502 message
        // from the server.
        type(activity, R.id.email_edit_text, "lost");
        click(activity, R.id.button);
        assertEquals(text(R.string.mapi_error_email_format_incorrect), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.email_edit_text, "unknown@example.com");
        click(activity, R.id.button);
        waitForToast(R.string.mapi_ret_error_code_502);

        type(activity, R.id.email_edit_text, "lost@example.com");
        click(activity, R.id.button);
        // A successful reset returns to the login screen and shows the password-reset tip.
        waitUntil(() -> screen(activity) instanceof LoginFragment);
        assertEquals(text(R.string.mapi_tip_password_reset), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.find_password_text_view);
        type(activity, R.id.email_edit_text, "lost@example.com");
        activity.findViewById(R.id.button).performClick();
        leaveBeforeTheAnswer();
    }
}
