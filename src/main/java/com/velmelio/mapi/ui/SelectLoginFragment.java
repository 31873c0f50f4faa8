/*
 * Lets the user choose how to log in, or carry on with the account that CommAPI already stores.
 * onCreateView checks the stored login user. With none, it shows the mode-selection layout.
 * Otherwise it shows the account layout, labelled with that user's open type. onActivityCreated
 * routes every button to the one onClick dispatcher. From there, control goes to the host
 * MAPIAccountActivity, to CommAPI's social logins, or to confirmation dialogs. Each asynchronous
 * callback stops early once getActivity() is null. A successful result reaches the host through
 * onLoginSuccess, so the host must be a MAPIAccountActivity.
 */
package com.velmelio.mapi.ui;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmelio.mapi.R;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.RequestCallback;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.util.CustomDialog;
import com.velmelio.mapi.util.DeviceUtils;
import com.velmelio.mapi.util.LoadingDialogHelper;
import com.velmelio.mapi.util.LogHelper;

/**
 * BBG Select Login Fragment
 */
public class SelectLoginFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SelectLoginFragment.class.getName();

    private LinearLayout selectModeLayout, accountSelectModeLayout;

    private TextView accountTypeText;
    private TextView dravizaLoginModeBtn, facebookLoginModeBtn, googleLoginModeBtn;
    private ImageButton clearBtn;
    private Button cancelBtn, loginBtn;

    /**
     * Kept as a field because the button listeners in showSelectBindModeDialog are built before
     * the dialog exists and must dismiss it later. Each call replaces it.
     */
    private CustomDialog bindModeDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment object is kept across configuration changes, so its fields survive.
        // onCreateView still runs again and binds every view field afresh.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LogHelper.trace(TAG + ":onCreateView");

        // No parent is passed, so the XML root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.bbg_fragment_select_login_layout, null, false);

        selectModeLayout = view.findViewById(R.id.select_mode_layout);
        dravizaLoginModeBtn = view.findViewById(R.id.login_mode_draviza_btn);
        facebookLoginModeBtn = view.findViewById(R.id.login_mode_facebook_btn);
        googleLoginModeBtn = view.findViewById(R.id.login_mode_google_btn);
        cancelBtn = view.findViewById(R.id.cancel_button);

        accountSelectModeLayout = view.findViewById(R.id.login_account_select_layout);
        accountTypeText = view.findViewById(R.id.account_type_text_view);
        clearBtn = view.findViewById(R.id.clear_btn);
        loginBtn = view.findViewById(R.id.login_button);

        // The stored login user decides which of the two sibling layouts is visible. Switching
        // modes toggles their visibility in place; the fragment is not replaced.
        MAPIUser user = CommAPI.getInstance().getLoginUser();
        if (user == null) {
            accountSelectModeLayout.setVisibility(View.GONE);
            selectModeLayout.setVisibility(View.VISIBLE);
        } else {

            String text = "";
            // "draviza" and "devicelogin" get fixed labels; any other open type is shown
            // upper-cased, e.g. "facebook" becomes "FACEBOOK".
            if ("draviza".equals(user.getOpenType())) {
                text = "DRAVIZA";
            } else if ("devicelogin".equals(user.getOpenType())) {
                text = "GUEST";
            } else {
                text = user.getOpenType().toUpperCase();
            }

            // An empty open type gives an empty label. In that case neither layout's visibility is
            // set, and both keep their inflated state.
            if (text != null && !"".equals(text)) {
                accountTypeText.setText(text);

                accountSelectModeLayout.setVisibility(View.VISIBLE);
                selectModeLayout.setVisibility(View.GONE);
            }

        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All six controls share this fragment as their listener, and onClick tells them apart by
        // view id.
        dravizaLoginModeBtn.setOnClickListener(this);
        facebookLoginModeBtn.setOnClickListener(this);
        googleLoginModeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        clearBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        // The font is loaded from the app assets each time onActivityCreated runs. Only the Google
        // button gets it.
        Typeface googleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        googleLoginModeBtn.setTypeface(googleTypeface);

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.login_mode_draviza_btn) {
            ((MAPIAccountActivity) getActivity()).toLoginFragment();
        } else if (id == R.id.login_mode_facebook_btn) {

            loginByFacebook();

        } else if (id == R.id.login_mode_google_btn) {
            loginByGoogle();
        } else if (id == R.id.clear_btn) {
            showConfirmClearDialog();
        } else if (id == R.id.login_button) {
            // The user is read again at click time, not kept from onCreateView. If it was cleared
            // in between, the result is null and the click does nothing.
            MAPIUser user = CommAPI.getInstance().getLoginUser();
            if (user != null) {
                //判断是否为游客，游客转换弹窗
                if (user.getOpenType().equals("devicelogin")) {
                    showConfirmGuestLoginDialog(user);
                } else {
                    //通过ID fetch token
                    fetchNewTokenAndLogin(user);
                }
            }
        } else if (id == R.id.cancel_button) {
            // Cancel finishes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    }


    /**
     * 使用facebook登录
     */
    private void loginByFacebook() {

        // CommAPI runs the Facebook flow against the activity and reports through the callback.
        // Status 0 means success, and the data then holds the MAPIUser.
        CommAPI.getInstance().doFacebookLogin(getActivity(), new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                // The callback may arrive after the fragment has been detached. Returning here
                // avoids using a null activity.
                if (getActivity() == null) {
                    return;
                }
                //登录结果处理业务逻辑
                if (rm.getStatusCode() == 0) {
                    MAPIUser user = (MAPIUser) rm.getData();
                    if (user != null) {

                        ((MAPIAccountActivity) getActivity()).onLoginSuccess(user);
                    }
                } else {
                    // For a non-zero status, DeviceUtils builds the message from the status code
                    // and the server message.
                    toastShort(DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg()));
                }

            }
        });
    }


    /**
     * 使用谷歌+登录
     */
    private void loginByGoogle() {
        // Same handling as the Facebook path: a detach check, then status 0 hands the user to the
        // host, and anything else shows an error toast.
        CommAPI.getInstance().doGooglePlusLogin(getActivity(), new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                if (getActivity() == null) {
                    return;
                }
                //登录结果处理业务逻辑
                if (rm.getStatusCode() == 0) {
                    MAPIUser user = (MAPIUser) rm.getData();
                    if (user != null) {
                        ((MAPIAccountActivity) getActivity()).onLoginSuccess(user);
                    }
                } else {
                    toastShort(DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg()));
                }
            }
        });
    }

    /**
     * Asks before forgetting the stored account. On OK, it clears the stored user, logs out of
     * Facebook and switches back to mode selection in place.
     */
    private void showConfirmClearDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.mapi_tip_draviza));
        builder.setMessage(getResources().getString(R.string.mapi_tip_confirm_clear_text));

        builder.setPositiveButton(getResources().getString(R.string.mapi_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommAPI.getInstance().clearLoginUser();
                CommAPI.getInstance().doFacebookLogout(); //登出

                accountSelectModeLayout.setVisibility(View.GONE);
                selectModeLayout.setVisibility(View.VISIBLE);
            }
        });

        // The negative button has an empty listener, so it only closes the dialog.
        builder.setNegativeButton(getResources().getString(R.string.mapi_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }


    /**
     * Refreshes the stored account by its id. It shows a loading dialog, asks CommAPI for the user
     * and passes the fetched copy to the host. The dialog is dismissed before the detach check, so
     * it never outlives the request.
     */
    private void fetchNewTokenAndLogin(final MAPIUser user) {
        String loadingTip = getResources().getString(R.string.mapi_tip_loading);
        LoadingDialogHelper.getInstance().show(getActivity(), loadingTip);
        CommAPI.getInstance().doRequestUser(user.getId(), new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                LoadingDialogHelper.getInstance().dismiss();
                if (getActivity() == null) {
                    return;
                }

                //登录结果处理业务逻辑
                if (rm.getStatusCode() == 0) {
                    MAPIUser requestUser = (MAPIUser) rm.getData();
                    if (requestUser != null) {
                        // The stored user's Facebook id is copied onto the fetched user, so it
                        // stays on the object handed to onLoginSuccess.
                        requestUser.setFacebookId(user.getFacebookId());

                        ((MAPIAccountActivity) getActivity()).onLoginSuccess(requestUser);
                    }
                } else {
                    toastShort(DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg()));
                }
            }
        });
    }


    /**
     * 显示游客登录确认框
     */
    private void showConfirmGuestLoginDialog(final MAPIUser loginUser) {
        // Shown for devicelogin (guest) accounts. OK continues as the guest through
        // fetchNewTokenAndLogin. The other button opens the bind-mode dialog instead.
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.mapi_tip_draviza));
        builder.setMessage(getResources().getString(R.string.mapi_tip_confirm_guest_login_text));

        builder.setPositiveButton(getResources().getString(R.string.mapi_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fetchNewTokenAndLogin(loginUser);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.mapi_btn_bind_acount), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSelectBindModeDialog();
            }
        });
        builder.create().show();
    }


    /**
     * Builds a dialog from a custom view with two buttons, and both buttons dismiss it. The
     * new-account button then asks the host for the sign-up fragment with its flag set to true.
     */
    private void showSelectBindModeDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.mapi_view_select_bind_mode_layout, null);
        Button newAccountButton = view.findViewById(R.id.new_acount_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        newAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // bindModeDialog is assigned below, before show(), so it is set by the time either
                // button can be clicked.
                bindModeDialog.dismiss();

                ((MAPIAccountActivity) getActivity()).toSignUpFragment(true);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bindModeDialog.dismiss();
            }
        });


        // show dialog
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // Cancelable is turned off on the builder and again on the created dialog, leaving the
        // view's two buttons as the way to close it.
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.mapi_tip_draviza));

        builder.setView(view);
        bindModeDialog = builder.create();
        bindModeDialog.setCancelable(false);
        bindModeDialog.show();
    }
}
