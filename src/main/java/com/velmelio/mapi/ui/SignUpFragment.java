/*
 * Takes an email and a password typed twice. It then either registers a new account or binds the
 * stored login user to those credentials. onCreate reads an "action" argument. onClick validates
 * the input with checkInput, then sends a bind request when the action is newAccount, and a
 * register request otherwise. Both requests show a loading dialog, close it in CommAPI's callback
 * and pop this fragment on success. A successful bind also clears the stored login user and sends
 * the host to its login fragment.
 */
package com.velmelio.mapi.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velmelio.mapi.R;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.RequestCallback;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.util.DeviceUtils;
import com.velmelio.mapi.util.LoadingDialogHelper;
import com.velmelio.mapi.util.LogHelper;

import java.util.regex.Pattern;

/**
 * BBG SignUp Fragment
 */
public class SignUpFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SignUpFragment.class.getName();

    private LinearLayout backLayout;

    private EditText emailEditText, passwordEditText, passwordConfirmEditText;
    private Button signUpBtn;

    /**
     * Only the value newAccount changes behaviour. Any other value, or no arguments, means plain
     * registration.
     */
    private String action;   // 操作类型

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the action read below across configuration changes, since
        // onCreate does not run again.
        setRetainInstance(true);

        if (getArguments() != null) {
            action = getArguments().getString("action");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LogHelper.trace(TAG + ":onCreateView");

        View view = inflater.inflate(R.layout.bbg_fragment_sign_up_layout, null, false);

        backLayout = view.findViewById(R.id.back_layout);
        signUpBtn = view.findViewById(R.id.register_button);
        emailEditText = view.findViewById(R.id.email_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        passwordConfirmEditText = view.findViewById(R.id.password_confirm_edit_text);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backLayout.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        if (id == R.id.back_layout) {
            // Back pops the fragment back stack; no request is sent.
            getFragmentManager().popBackStack();
        } else if (id == R.id.register_button) {
            if (checkInput()) {

                // The bind path always passes true for isSignIn.
                if ("newAccount".equals(action)) {   // 绑定
                    sendBindUserRequest(true);
                } else {
                    sendRegisterRequest();
                }

            }
        }
    }

    /**
     * The checks run in order and stop at the first failure, which shows one toast: email format,
     * then password length, then the match. It returns true only when all three pass.
     */
    private boolean checkInput() {

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String passwordConfirm = passwordConfirmEditText.getText().toString();
        boolean returnRet = false;

        // Surrounding whitespace is allowed. The local part starts with a word character and may
        // have dotted parts with hyphens. The domain is letter-or-digit labels joined by dots or
        // hyphens, ending in a dot and letters. For example, " a.b-c@x-y.com " matches, but "a@b"
        // fails because it has no final dot.
        Pattern emailRegex = Pattern.compile("^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        if (!emailRegex.matcher(email).matches()) {
            String msg = getResources().getString(R.string.mapi_error_email_format_incorrect);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else if (password.trim().length() < 6) {
            String msg = getResources().getString(R.string.mapi_ret_error_code_512);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else if (!password.equals(passwordConfirm)) {
            String msg = getResources().getString(R.string.mapi_error_password_not_equal_confim_password);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            returnRet = true;
        }

        return returnRet;
    }

    /**
     * 绑定用户
     */
    private void sendBindUserRequest(boolean isSignIn) {
        // The fields are read again here rather than taken from checkInput. If no login user is
        // stored, nothing is sent and no message appears.
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        String loginRequestTip = getResources().getString(R.string.mapi_tip_loading);

        MAPIUser user = CommAPI.getInstance().getLoginUser();

        if (user != null) {
            LoadingDialogHelper.getInstance().show(getActivity(), loginRequestTip);
            // isSignIn goes to CommAPI together with the stored user's id.
            CommAPI.getInstance().doBindUser(isSignIn, user.getId(), email, password, new RequestCallback() {
                @Override
                public void callback(ResultModel rm) {
                    // The dialog is dismissed before the detach check, so it closes even when the
                    // fragment is gone.
                    LoadingDialogHelper.getInstance().dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    //登录结果处理业务逻辑
                    LogHelper.trace("rm.getStatusCode():" + rm.getStatusCode());
                    if (rm.getStatusCode() == 0) {

                        // The stored user is cleared first. This fragment is then popped and the
                        // host switches to the login fragment with no stored account.
                        CommAPI.getInstance().clearLoginUser();

                        String msg = "Request Success";
                        toastShort(msg);

                        getFragmentManager().popBackStack();
                        ((MAPIAccountActivity) getActivity()).toLoginFragment();
                    } else {
                        toastShort(DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg()));
                    }
                }
            });
        }
    }


    /**
     * Registers without touching the stored login user. On success it shows a toast and pops back
     * to the previous fragment. On failure the form stays as typed.
     */
    private void sendRegisterRequest() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        String loginRequestTip = getResources().getString(R.string.mapi_tip_loading);
        LoadingDialogHelper.getInstance().show(getActivity(), loginRequestTip);

        CommAPI.getInstance().doUserRegister(email, password, new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                LoadingDialogHelper.getInstance().dismiss();
                if (getActivity() == null) {
                    return;
                }
                //登录结果处理业务逻辑
                LogHelper.trace("rm.getStatusCode():" + rm.getStatusCode());
                if (rm.getStatusCode() == 0) {
                    String msg = "Register Success";
                    toastShort(msg);
                    getFragmentManager().popBackStack();

                } else {
                    toastShort(DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg()));
                }
            }
        });

    }
}
