/*
 * Runs the account login screen: email and password login, an optional guest login tied to the
 * device, a remember-me switch, and a dropdown of stored accounts. All clicks go through one
 * onClick, which branches on the view id. Moving to sign-up, to the forgotten-password screen, and
 * past a successful login is handed to the hosting MAPIAccountActivity, which the casts require.
 * onResume reloads the remember flag and the stored accounts into userList, then pre-fills the
 * fields from the last entry. The dropdown popup is built after layout so its width can match the
 * email row. Its adapter list and userList are kept in the same order, so a tap or a delete acts
 * on the same account in both.
 */
package com.velmelio.mapi.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmelio.mapi.R;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.api.ContextHolder;
import com.velmelio.mapi.api.RequestCallback;
import com.velmelio.mapi.api.model.MAPIUser;
import com.velmelio.mapi.api.model.ResultModel;
import com.velmelio.mapi.api.model.SaveUser;
import com.velmelio.mapi.util.CustomDialog;
import com.velmelio.mapi.util.DeviceUtils;
import com.velmelio.mapi.util.LoadingDialogHelper;
import com.velmelio.mapi.util.LogHelper;
import com.velmelio.mapi.util.Repository;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = LoginFragment.class.getName();

    private Button signUpBtn;
    private Button loginBtn;
    private Button deviceLoginBtn;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView forgetPasswordBtn;
    private ImageView showHiddenPasswordBtn;
    private CheckBox rememberUserCheckBox;
    private ImageView switchUserBtn;

    private RelativeLayout emailLayout;

    private LinearLayout backLayout;

    private PopupWindow popupWindow;

    /**
     * Stored accounts from Repository, loaded in updateViews; the popup's row positions index
     * straight into this list.
     */
    ArrayList<SaveUser> userList;

    /**
     * Mirrors the value that CommAPI reports; updateViews overwrites it on every resume.
     */
    private boolean rememberUser = true;
    /**
     * True while the password is masked; each tap on the eye icon flips it.
     */
    private boolean isHiddenPassword = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so fields such as userList and popupWindow
        // outlive a rotation while the views are recreated.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogHelper.trace(TAG + ":onCreateView");
        View view = inflater.inflate(R.layout.bbg_fragment_login_layout, null, false);

        signUpBtn = view.findViewById(R.id.register_button);
        loginBtn = view.findViewById(R.id.login_button);
        deviceLoginBtn = view.findViewById(R.id.guest_button);
        emailEditText = view.findViewById(R.id.email_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        forgetPasswordBtn = view.findViewById(R.id.find_password_text_view);
        showHiddenPasswordBtn = view.findViewById(R.id.show_hidden_password_image_view);
        rememberUserCheckBox = view.findViewById(R.id.remember_user_check_box);
        switchUserBtn = view.findViewById(R.id.show_user_list_image_view);
        emailLayout = view.findViewById(R.id.email_layout);
        backLayout = view.findViewById(R.id.back_layout);

        // The guest button is shown only when CommAPI reports guest login as enabled; otherwise
        // GONE removes it from the layout as well as hiding it.
        if (CommAPI.isGuestEnable()){
            deviceLoginBtn.setVisibility(View.VISIBLE);
        }else{
            deviceLoginBtn.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posted so that it runs after layout, when emailLayout has a real width; before layout
        // getWidth returns 0 and the popup would have no width.
        view.post(new Runnable() {
            @Override
            public void run() {
                popupWindow = createAccountPopupWindow();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        signUpBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        deviceLoginBtn.setOnClickListener(this);
        forgetPasswordBtn.setOnClickListener(this);
        showHiddenPasswordBtn.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        switchUserBtn.setOnClickListener(this);
        // Each change goes straight to CommAPI, so the choice is stored as soon as it is toggled,
        // not only when a login happens.
        rememberUserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    CommAPI.getInstance().setUserRemember(true);
                } else {
                    CommAPI.getInstance().setUserRemember(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_button) {
            ((MAPIAccountActivity) getActivity()).toSignUpFragment(false);
        } else if (id == R.id.login_button) {
            if (checkInput()) {
                sendLoginRequest();
            }
        }  else if (id == R.id.guest_button) {
            showConfirmGuestLoginDialog();
        } else if (id == R.id.show_hidden_password_image_view) {
            // PasswordTransformationMethod masks the characters and
            // HideReturnsTransformationMethod shows them in plain text, so this switches
            // visibility without changing the text.
            isHiddenPassword = !isHiddenPassword;
            if (isHiddenPassword) {
                passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        } else if (id == R.id.find_password_text_view) {
            ((MAPIAccountActivity) getActivity()).toForgetPasswordFragment();
        } else if (id == R.id.back_layout) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.show_user_list_image_view) {
            // Opens below the email row only when it is closed and at least one account exists;
            // every other tap closes it, and that includes the empty-list case.
            if (!popupWindow.isShowing() && userList != null && userList.size() > 0) {
                popupWindow.showAsDropDown(emailLayout, 0, 0);
            } else {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Starts the device-based login once the user has confirmed in the dialog; the callback is
     * handled the same way as in sendLoginRequest.
     */
    private void doGuestLogin(){
        String loadingTip = getResources().getString(R.string.mapi_tip_loading);
        LoadingDialogHelper.getInstance().show(getActivity(), loadingTip);
        CommAPI.getInstance().doDeviceLogin( new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                // Dismissed first so the loading dialog never stays up; returning when getActivity
                // is null avoids calling into a detached fragment.
                LoadingDialogHelper.getInstance().dismiss();
                if (getActivity() == null) {
                    return;
                }
                LogHelper.trace("rm.getStatusCode():" + rm.getStatusCode());
                // On status 0, getData holds the logged-in MAPIUser, which is passed to the
                // activity to decide what happens next.
                if (rm.getStatusCode() == 0) {
                    ((MAPIAccountActivity) getActivity()).onLoginSuccess((MAPIUser) rm.getData());
                }else{
                    String errorMsg = DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg());
                    toastShort(errorMsg);
                }
            }
        });
    }

    /**
     * Guest login starts only from the positive button; the negative button's listener does
     * nothing.
     */
    private void showConfirmGuestLoginDialog(){
        CustomDialog.Builder dialog = new CustomDialog.Builder(getActivity());
        dialog.setTitle(getResources().getString(R.string.mapi_tip_draviza));
        dialog.setMessage(getResources().getString(R.string.mapi_tip_confirm_guest_login_text));
        dialog.setPositiveButton(getResources().getString(R.string.mapi_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doGuestLogin();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.mapi_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }

    private void sendLoginRequest() {
        String loadingTip = getResources().getString(R.string.mapi_tip_loading);
        LoadingDialogHelper.getInstance().show(getActivity(), loadingTip);
        // Read at send time, so these are the values that checkInput has just validated.
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        CommAPI.getInstance().doUserLogin(email, password, new RequestCallback() {
            @Override
            public void callback(ResultModel rm) {
                LoadingDialogHelper.getInstance().dismiss();
                if (getActivity() == null) {
                    return;
                }
                LogHelper.trace("rm.getStatusCode():" + rm.getStatusCode());
                if (rm.getStatusCode() == 0) {
                    ((MAPIAccountActivity) getActivity()).onLoginSuccess((MAPIUser) rm.getData());
                }else{
                    String errorMsg = DeviceUtils.getErrorMessage(getActivity().getApplicationContext(), rm.getStatusCode(), rm.getMsg());
                    toastShort(errorMsg);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * With remember on, the checkbox is ticked and the fields are filled from the last stored
     * account; with three stored accounts, for example, the one at index 2 is shown. With remember
     * off, only the checkbox is cleared, and the fields keep whatever they already hold.
     */
    private void updateViews() {

        rememberUser = CommAPI.getInstance().isUserRemember();
        LogHelper.trace("updateViews's rememberUser" + rememberUser);


        if (rememberUser) {
            rememberUserCheckBox.setChecked(true);
            // Reloaded on each resume, so accounts deleted through the dropdown are gone from the
            // list here; a null or empty list leaves the fields unchanged.
            userList = Repository.getRememberUserList(getActivity());
            if (userList != null && userList.size() > 0) {
                System.out.println("userList:" + userList.size());
                System.out.println(userList.get(userList.size() - 1).getEmail());
                emailEditText.setText(userList.get(userList.size() - 1).getEmail());
                passwordEditText.setText(userList.get(userList.size() - 1).getPwd());
            }
        } else {
            rememberUserCheckBox.setChecked(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the popup so that it is not left on screen when the fragment is destroyed.
        popupWindow.dismiss();
    }

    private boolean checkInput() {
        String emailText = emailEditText.getText().toString();
        String passwordText = passwordEditText.getText().toString();

        Pattern pattern = Pattern.compile("^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        if (!pattern.matcher(emailText).matches()) {
            toastShort(getResources().getString(R.string.mapi_error_email_format_incorrect));
            return false;
        }

        // Trimmed, so a password made only of spaces counts as empty; the untrimmed text is what
        // gets sent.
        if (passwordText.trim().length() == 0) {
            toastShort(getResources().getString(R.string.mapi_error_password_empty));
            return false;
        }
        return true;
    }

    private PopupWindow createAccountPopupWindow() {
        // Assigns the field as well as returning it, so that popupWindow.dismiss in the item
        // listener refers to this popup.
        popupWindow = new PopupWindow(getActivity());
        // Only the emails are copied for display; userList still supplies the password when a row
        // is picked.
        ArrayList<String> accountList = new ArrayList<>();
        if (userList != null) {
            for (SaveUser user : userList) {
                accountList.add(user.getEmail());
            }
        }
        AccountAdapter adapter = new AccountAdapter(accountList);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes userList directly; this works because the adapter's list was built
                // from userList in the same order, and each delete removes the same index from
                // both.
                emailEditText.setText(userList.get(pos).getEmail());
                passwordEditText.setText(userList.get(pos).getPwd());
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        // Takes the email row's current width, which is why this must run after layout.
        popupWindow.setWidth(emailLayout.getWidth());
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(listView);
        return popupWindow;
    }


    /**
     * Adapter over the stored account emails, with a delete button on each row.
     */
    class AccountAdapter extends BaseAdapter {

        private ArrayList<String> datas;

        public AccountAdapter(ArrayList<String> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id because the rows have no stable key.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Each row is inflated once and then reused; the ViewHolder kept in the view's tag
            // avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.bbg_item_account_list, null);

                viewHolder = new ViewHolder();
                viewHolder.clearButton = convertView.findViewById(R.id.clear_account_btn);
                viewHolder.accountText = convertView.findViewById(R.id.account_text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.accountText.setText(datas.get(position));
            // A new listener is set on every bind so that it captures the current position;
            // otherwise a reused row would delete the account it showed before.
            viewHolder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The account is removed from storage by email first, then from both lists at
                    // the same index so that positions stay aligned; deleting row 1 of three, for
                    // example, leaves rows 0 and 1 holding the former rows 0 and 2.
                    Repository.removeRemembedUser(ContextHolder.getContext(), datas.get(position));
                    datas.remove(position);
                    userList.remove(position);
                    // Closing the popup after the last delete keeps an empty list from staying
                    // open.
                    if (datas.size() == 0) {
                        popupWindow.dismiss();
                    }
                    // Rebinds the rows so that each listener picks up its new position.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView clearButton;
            TextView accountText;
        }
    }
}
