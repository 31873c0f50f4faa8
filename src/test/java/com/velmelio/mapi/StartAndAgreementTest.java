/*
 * Covers the first start of the account activity. The launcher intent names MAPIAccountActivity,
 * and until both agreements are stored, start() shows a dialog loading the service and privacy
 * agreement pages from the test server. OK is enabled only while both boxes are ticked; OK stores
 * "1" under both agreement settings and shows SelectLoginFragment, while cancel or back finishes
 * the activity. With the dialog setting off, toWebProtocolFragment shows the same rules as a
 * full-screen fragment, and a ticked box survives a rotation.
 */
package com.velmelio.mapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velmelio.mapi.api.ContextHolder;
import com.velmelio.mapi.ui.MAPIAccountActivity;
import com.velmelio.mapi.ui.SelectLoginFragment;
import com.velmelio.mapi.ui.WebProtocolFragment;
import com.velmelio.mapi.util.MAPISettingUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class StartAndAgreementTest extends AppTestBase {

    @Test
    public void launcherStartsTheAccountActivityWithTheApplicationContext() throws Exception {
        // The application must itself be the ContextHolder, with its context already set before
        // any activity exists.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ContextHolder);
        assertNotNull(ContextHolder.getContext());
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MAPIAccountActivity.class.getName(), launch.getComponent().getClassName());

        // Builds the activity from the class named in the launch intent, so the test follows the
        // launcher entry rather than naming the class.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // the first screen of a first start is the agreement dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.user_protocol_web_view) != null);
    }

    @Test
    public void agreementDialogEnablesOkOnlyWithBothBoxesAndStoresBoth() {
        MAPIAccountActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView service = dialog.findViewById(R.id.user_protocol_web_view);
        WebView privacy = dialog.findViewById(R.id.personal_protocol_web_view);
        // Both pages load from the configured server's base URL plus a fixed path.
        assertEquals(server.getBaseUrl() + "/app/common/serviceAgreement", shadowOf(service).getLastLoadedUrl());
        assertEquals(server.getBaseUrl() + "/app/common/privacyAgreement", shadowOf(privacy).getLastLoadedUrl());

        View ok = dialog.findViewById(R.id.ok_button);
        // Traced ticks: none gives disabled; box 1 alone, still disabled; boxes 1 and 2, enabled;
        // box 1 unticked, disabled; box 1 ticked again, enabled before OK.
        assertFalse(ok.isEnabled());
        dialog.findViewById(R.id.agree_layout_1).performClick();
        assertFalse(ok.isEnabled());
        dialog.findViewById(R.id.agree_layout_2).performClick();
        assertTrue(ok.isEnabled());
        dialog.findViewById(R.id.agree_layout_1).performClick();
        assertFalse(ok.isEnabled());
        dialog.findViewById(R.id.agree_layout_1).performClick();

        ok.performClick();
        // Runs pending main-thread work so the dismissal and fragment switch happen before the
        // checks.
        idle();
        assertFalse(dialog.isShowing());
        // "" is the read default, so "1" shows the value was written rather than missing.
        assertEquals("1", MAPISettingUtils.getSetting(activity, "_mapi_user_agreement", ""));
        assertEquals("1", MAPISettingUtils.getSetting(activity, "_mapi_personal_info_agreement", ""));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SelectLoginFragment);

        // a later start skips the dialog
        start();
        // No new dialog appears, so the latest dialog is still the one from the first start.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void agreementDialogCancelAndBackEndTheActivity() {
        MAPIAccountActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        // Cancel finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back on the dialog also finishes it, and no login fragment was ever put in main_content.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void tabletsGetTheSideBySideAgreement() {
        start();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.left_layout));
    }

    @Test
    public void agreementScreenFollowsTheSameRules() {
        // With this setting off, the agreement is reached through toWebProtocolFragment instead of
        // the dialog.
        MAPISettingUtils.setSetting(context(), "_mapi_protocol_agreement_enable", false);
        MAPIAccountActivity activity = start();
        activity.toWebProtocolFragment();
        idle();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WebProtocolFragment);
        assertEquals(server.getBaseUrl() + "/app/common/privacyAgreement",
                shadowOf((WebView) screen.findViewById(R.id.personal_protocol_web_view)).getLastLoadedUrl());

        View ok = screen.findViewById(R.id.ok_button);
        // Ticked in the reverse order of the dialog test: box 2 alone still leaves OK disabled.
        screen.findViewById(R.id.agree_layout_2).performClick();
        assertFalse(ok.isEnabled());
        screen.findViewById(R.id.agree_layout_1).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        assertEquals("1", MAPISettingUtils.getSetting(activity, "_mapi_user_agreement", ""));
        assertEquals("1", MAPISettingUtils.getSetting(activity, "_mapi_personal_info_agreement", ""));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SelectLoginFragment);

        // screen still holds the agreement fragment's view, and its cancel button finishes the
        // activity with RESULT_CANCELED.
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // turned to landscape, the new views load the pages, keep the tick and take the clicks
        ActivityController<MAPIAccountActivity> turning = Robolectric.buildActivity(MAPIAccountActivity.class).setup();
        turning.get().toWebProtocolFragment();
        idle();
        Fragment protocol = turning.get().getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Box 2 is ticked before the rotation so the test can see the tick carried over.
        protocol.getView().findViewById(R.id.agree_layout_2).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        // "+land" adds the landscape qualifier, and configurationChange then applies it to the
        // running activity.
        turning.configurationChange();
        // Read again because the configuration change gives the fragment a new view.
        screen = protocol.getView();
        assertNotNull(screen.findViewById(R.id.left_layout));
        assertEquals(server.getBaseUrl() + "/app/common/privacyAgreement",
                shadowOf((WebView) screen.findViewById(R.id.personal_protocol_web_view)).getLastLoadedUrl());
        ImageView personalCheck = screen.findViewById(R.id.check_agree_iv_2);
        // Box 2 still shows the checked drawable, so ticking box 1 alone is enough to enable OK.
        assertEquals(R.drawable.mapi_checkbox_on, shadowOf(personalCheck.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.agree_layout_1).performClick();
        assertTrue(screen.findViewById(R.id.ok_button).isEnabled());
    }
}
