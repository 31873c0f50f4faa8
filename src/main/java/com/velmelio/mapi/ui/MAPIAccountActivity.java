/*
 * Hosts the account flow: a single content area whose fragments are swapped by the to* methods,
 * which the fragments shown here can call to move between screens. On create, if CommAPI turns the
 * protocol check on and either stored agreement flag is not "1", a modal agreement dialog is shown
 * first. Confirming it stores both flags and shows the login chooser. Sign-in results from other
 * activities arrive in onActivityResult. A successful login ends the activity and returns the
 * MAPIUser to the caller under the "data" extra.
 */
package com.velmelio.mapi.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velmelio.mapi.R;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.util.CustomDialog;
import com.velmelio.mapi.util.DeviceUtils;
import com.velmelio.mapi.util.LoadingDialogHelper;
import com.velmelio.mapi.util.LogHelper;
import com.velmelio.mapi.util.MAPISettingUtils;

public class MAPIAccountActivity extends FragmentActivity {
    /**
     * Used by every navigation method, and every transaction targets R.id.main_content, so only
     * one screen of this flow is visible at a time.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    private CustomDialog customDialog;
    /**
     * These two flags hold the dialog's tick state for this activity instance only; they start
     * false and are not loaded from the stored settings, so the user must tick both boxes each
     * time the dialog appears.
     */
    private boolean userAgreementCheck = false;
    private boolean personalInfoAgreementCheck = false;
    /**
     * 这里为登录界面为所有登录界面的父窗口
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbg_activity_account_layout);
        // When the dialog is shown, no fragment is added here; the OK handler adds the chooser
        // later. On recreation (savedInstanceState non-null) the FragmentManager restores the
        // earlier fragments, so adding the chooser again would stack a second copy.
        if (CommAPI.isProtocolAgreementEnable() && (!checkUserAgreement() || !checkPersonalInfoAgreement())) {
            // 如果用户协议和隐私协议其中之一尚未同意，应当干预，首先完成隐私协议
            showProtocolDialog();
        }else if(savedInstanceState == null){
            toSelectLoginFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    public void toSelectLoginFragment(){
        // Added without a back-stack entry, so the chooser is the base screen and Back from it
        // leaves the activity.
        SelectLoginFragment selectLoginFragment = new SelectLoginFragment();
        fragmentManager.beginTransaction()
                .add(R.id.main_content,selectLoginFragment)
                .commit();
    }

    public void toLoginFragment(){
        LoginFragment loginFragment = new LoginFragment();
        // Replace plus addToBackStack lets Back pop to the previous screen instead of closing the
        // activity.
        fragmentManager.beginTransaction()
                .replace(R.id.main_content, loginFragment)
                .addToBackStack(LoginFragment.TAG)
                .commit();
    }

    public void toSignUpFragment(boolean newAccount){
        Fragment signUpFragment = new SignUpFragment();
        // Only a true flag gives the fragment arguments ("action" = "newAccount"); with false the
        // fragment is created with no arguments bundle at all.
        if (newAccount) {
            Bundle bundle = new Bundle();
            bundle.putString("action","newAccount");
            signUpFragment.setArguments(bundle);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.main_content, signUpFragment)
                .addToBackStack(SignUpFragment.TAG)
                .commit();
    }

    public void toForgetPasswordFragment(){
        ForgetPasswordFragment forgetPasswordFragment = new ForgetPasswordFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.main_content, forgetPasswordFragment)
                .addToBackStack(ForgetPasswordFragment.TAG)
                .commit();
    }

    public void toWebProtocolFragment(){
        WebProtocolFragment webProtocolFragment = new WebProtocolFragment();
        // Like the chooser, this is added over the current content with no back-stack entry.
        fragmentManager.beginTransaction()
                .add(R.id.main_content,webProtocolFragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogHelper.trace("=== onActivityResult, requestCode:" + requestCode);

        // These request codes are handed to CommAPI, which processes the sign-in result. This
        // check is separate from the one below, so both can be evaluated for the same result.
        if (requestCode == 64206
                || requestCode == CommAPI.GOOGLE_SIGN_IN_REQUEST_CODE) {
            CommAPI.getInstance().handleOnActivityResult(requestCode, resultCode, data);
        }

        // Only a RESULT_OK reply to request 19870 counts as a login; it must carry a serialized
        // MAPIUser under "data", and a null user is ignored.
        if (requestCode == 19870 && resultCode == RESULT_OK) {
            MAPIUser user = (MAPIUser) data.getSerializableExtra("data");
            if (user != null) {
                onLoginSuccess(user);
            }
        }
    }

    public void onLoginSuccess(MAPIUser user) {
        // Packs the user under the same "data" key that onActivityResult reads, so the caller gets
        // RESULT_OK and the user, and finish() returns control to it.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", user);       //把数据全部放进Bundle中
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean checkUserAgreement() {
        // Agreement counts only when the stored value is exactly "1"; a missing setting falls back
        // to "", so it reads as not agreed.
        return MAPISettingUtils.getSetting(this, "_mapi_user_agreement", "").equals("1");
    }

    private boolean checkPersonalInfoAgreement() {
        return MAPISettingUtils.getSetting(this, "_mapi_personal_info_agreement", "").equals("1");
    }

    private void showProtocolDialog() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts 16dp to pixels; the first part is integer division. Example: densityDpi 480
        // gives 16*480/160 = 48, plus 0.5 truncates to 48, so with widthPixels 1080 the dialog
        // width is 1080 - 96 = 984.
        int horizontalPadding = (int) (16 * dm.densityDpi / 160 + 0.5f);
        int dialogWidth = dm.widthPixels - horizontalPadding * 2;


        //竖屏
        View protocolView = getLayoutInflater().inflate(R.layout.mapi_view_protocol_portrait_layout, null);
        int orientation = getResources().getConfiguration().orientation; //获取屏幕方向
        // Tablets use the two-pane layout in either orientation. Each pane gets half the dialog
        // width, e.g. 984/2 = 492 pixels.
        if (DeviceUtils.isTablet(this) || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            protocolView = getLayoutInflater().inflate(R.layout.mapi_view_protocol_landscape_layout, null);
            RelativeLayout leftLayout = protocolView.findViewById(R.id.left_layout);
            RelativeLayout rightLayout = protocolView.findViewById(R.id.right_layout);
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(dialogWidth/2, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(dialogWidth/2, ViewGroup.LayoutParams.MATCH_PARENT);
            leftLayout.setLayoutParams(leftParams);
            rightLayout.setLayoutParams(rightParams);
        }

        Button cancelButton = protocolView.findViewById(R.id.cancel_button);
        Button okBtn = protocolView.findViewById(R.id.ok_button);
        // OK starts disabled; only the two tick listeners below can enable it, and only when both
        // flags are true.
        okBtn.setEnabled(false);
        final ImageView checkUserProtocolView = protocolView.findViewById(R.id.check_agree_iv_1);
        final ImageView checkPersonalProtocolView = protocolView.findViewById(R.id.check_agree_iv_2);
        final WebView serviceWebView = protocolView.findViewById(R.id.user_protocol_web_view);
        final WebView privacyWebView = protocolView.findViewById(R.id.personal_protocol_web_view);

        // Links tapped inside either protocol page are loaded in the same WebView rather than
        // handed to another app.
        serviceWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        privacyWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        serviceWebView.loadUrl(CommAPI.getInstance().getServiceUrl());
        privacyWebView.loadUrl(CommAPI.getInstance().getPrivacyUrl());

        LinearLayout checkUserLayout = protocolView.findViewById(R.id.agree_layout_1);
        LinearLayout checkPersonalLayout = protocolView.findViewById(R.id.agree_layout_2);
        checkUserLayout.setClickable(true);
        checkUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips one flag and its checkbox image, then the button state is
                // recomputed from both. Example: ticking the user row alone leaves OK disabled
                // with a fixed dark color; ticking the personal row then makes both true, enabling
                // OK with its selector background.
                userAgreementCheck = !userAgreementCheck;
                if (userAgreementCheck) {
                    checkUserProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_on));
                }else {
                    checkUserProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_off));
                }
                if (userAgreementCheck && personalInfoAgreementCheck) {
                    okBtn.setEnabled(true);
                    okBtn.setBackgroundResource(R.drawable.mapi_selector_draviza_btn_bg);
                }else {
                    okBtn.setEnabled(false);
                    okBtn.setBackgroundColor(0xff2d2d2d);
                }
            }
        });

        checkPersonalLayout.setClickable(true);
        checkPersonalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle-and-recompute logic as the user row; the two listeners must stay in
                // step, since either one can be the last tick.
                personalInfoAgreementCheck = !personalInfoAgreementCheck;
                if (personalInfoAgreementCheck) {
                    checkPersonalProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_on));
                }else {
                    checkPersonalProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_off));
                }
                if (userAgreementCheck && personalInfoAgreementCheck) {
                    okBtn.setEnabled(true);
                    okBtn.setBackgroundResource(R.drawable.mapi_selector_draviza_btn_bg);
                }else {
                    okBtn.setEnabled(false);
                    okBtn.setBackgroundColor(0xff2d2d2d);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling closes any loading overlay and the dialog, then returns
                // RESULT_CANCELED to the caller without storing either agreement.
                LoadingDialogHelper.getInstance().dismiss();
                customDialog.dismiss();
                MAPIAccountActivity.this.setResult(Activity.RESULT_CANCELED);
                MAPIAccountActivity.this.finish();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingDialogHelper.getInstance().dismiss();
                // Storing "1" under both keys makes checkUserAgreement and
                // checkPersonalInfoAgreement pass on later launches, so the dialog is skipped next
                // time.
                MAPISettingUtils.setSetting(MAPIAccountActivity.this, "_mapi_user_agreement", "1");
                MAPISettingUtils.setSetting(MAPIAccountActivity.this, "_mapi_personal_info_agreement", "1");
                if (customDialog != null) {
                    customDialog.dismiss();
                }
                // The initial fragment was withheld in onCreate while the dialog was pending, so
                // it is added only now.
                toSelectLoginFragment();
            }
        });

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        // Non-cancelable, so touching outside the dialog does not close it; only the buttons or
        // the Back-key listener end it.
        builder.setCancelable(false);
        builder.setWidth(dialogWidth);
        builder.setView(protocolView);
        builder.setTitle(getResources().getString(R.string.mapi_tip_protocol_title));
        customDialog = builder.create();
        customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Any loading overlay still visible is hidden as soon as the dialog appears.
                LoadingDialogHelper.getInstance().dismiss();
            }
        });
        customDialog.show();
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and the activity without calling setResult, so the caller
                // receives the default RESULT_CANCELED.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    MAPIAccountActivity.this.finish();
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // customDialog exists only if the protocol dialog was built in this instance; the empty
        // catch absorbs any exception from dismissing it, so super.onDestroy() still runs.
        try {
            customDialog.dismiss();
        } catch (Exception e) {
        }

        super.onDestroy();
    }
}
