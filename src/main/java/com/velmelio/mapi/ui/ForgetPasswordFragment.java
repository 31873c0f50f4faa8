/*
 * Shows the password-reset screen: the user enters an email, the input is checked against an email
 * pattern, and a reset request goes to CommAPI while a loading dialog is shown. On success it
 * shows a toast and pops itself off the back stack. On failure it shows the message that
 * DeviceUtils builds from the status code.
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

import com.velmelio.mapi.R;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.RequestCallback;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.util.DeviceUtils;
import com.velmelio.mapi.util.LoadingDialogHelper;
import com.velmelio.mapi.util.LogHelper;

import java.util.regex.Pattern;

/**
 * 忘记密码界面
 */

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ForgetPasswordFragment.class.getName();

    private EditText emailEditText;
    private Button sendRequestBtn;
    private LinearLayout backLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so its fields survive while
        // the views are rebuilt in onCreateView.
        setRetainInstance(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters of the layout file's root are not
        // applied against the container.
        View view = inflater.inflate(R.layout.bbg_fragment_forget_password_layout,null,false);
        backLayout = view.findViewById(R.id.back_layout);
        sendRequestBtn = view.findViewById(R.id.button);
        emailEditText = view.findViewById(R.id.email_edit_text);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has filled the view fields.
        backLayout.setOnClickListener(this);
        sendRequestBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_layout) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.button) {
            if (checkInput()) {
                sendResetPasswordRequest();
            }
        }
    }

    private boolean checkInput() {
        boolean flag = true;

        String emailText = emailEditText.getText().toString();

        Pattern pattern = Pattern.compile("^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        if (!pattern.matcher(emailText).matches()) {
            toastShort(getResources().getString(R.string.mapi_error_email_format_incorrect));
            flag = false;
            return flag;
        }
        return flag;
    }

    private void sendResetPasswordRequest() {
        // The text is sent as typed, including any whitespace that the pattern allowed.
        String email = emailEditText.getText().toString();
        String loadingTip = getResources().getString(R.string.mapi_tip_loading);
        LoadingDialogHelper.getInstance().show(getActivity(), loadingTip);
        CommAPI.getInstance().doResetPassword(email, new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                // The dialog is dismissed before the detachment check so that it closes even when
                // the fragment has left its activity; getResources and getFragmentManager below
                // need the fragment attached.
                LoadingDialogHelper.getInstance().dismiss();
                if (getActivity() == null) {
                    return;
                }
                LogHelper.trace("rm.getStatusCode():" + rm.getStatusCode());
                // Status 0 means success; any other code is turned into a message by DeviceUtils,
                // which also receives the server's msg.
                if (rm.getStatusCode() == 0) {
                    String tipText = getResources().getString(R.string.mapi_tip_password_reset);
                    toastShort(tipText);
                    getFragmentManager().popBackStack();
                } else {
                    String errorMsg = DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg());
                    toastShort(errorMsg);
                }
            }
        });
    }
}
