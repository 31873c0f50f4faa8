/*
 * Shows two agreement pages and keeps the OK button disabled until both have been ticked.
 * populateViewForOrientation fills a FrameLayout root with a landscape or portrait layout and
 * binds every view field again. onActivityCreated then disables OK, loads both pages from
 * CommAPI's URLs and attaches the listeners. A configuration change rebuilds the layout and
 * replays the ticks. OK stores both agreements as settings and asks the host MAPIAccountActivity
 * for the login selection. Cancel finishes the activity with RESULT_CANCELED.
 */
package com.velmelio.mapi.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velmelio.mapi.R;
import com.velmelio.mapi.api.CommAPI;
import com.velmelio.mapi.util.DeviceUtils;
import com.velmelio.mapi.util.LoadingDialogHelper;
import com.velmelio.mapi.util.MAPISettingUtils;

public class WebProtocolFragment extends BaseFragment {
    /**
     * These view fields are bound again on each populateViewForOrientation call, so they always
     * point at the current layout's views.
     */
    Button okBtn; // 确定按钮

    Button cancelBtn; // 取消按钮
    WebView userProtocolWebView; // 用户协议界面

    WebView personalProtocolWebView; // 个人信息权限协议界面
    ImageView checkUserProtocolView;
    ImageView checkPersonalProtocolView;
    LinearLayout checkUserLayout, checkPersonalLayout;

    /**
     * The tick states live in fields, not in the views, so they can be replayed after a rebuild.
     * OK is enabled only while both are true.
     */
    private boolean userAgreementCheck = false;
    private boolean personalInfoAgreementCheck = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A plain FrameLayout serves as the root so its single child can be swapped on rotation
        // while the root itself stays the same.
        FrameLayout view = new FrameLayout(getActivity());

        populateViewForOrientation(inflater, view);

        return view;
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

        // Drops the previous layout so only one child remains. The addView below then triggers the
        // new layout pass.
        viewGroup.removeAllViewsInLayout();

        int orientation = getResources().getConfiguration().orientation;
        System.out.println("orientation=" + orientation);

        View subview;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // The width is read fresh on each call, so after a rotation it reflects the new
        // orientation.
        int screenWidth = displayMetrics.widthPixels;

        // Tablets always get the landscape layout, whatever the orientation.
        if (DeviceUtils.isTablet(getActivity())
                || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subview = inflater.inflate(R.layout.mapi_view_protocol_landscape_layout, null);

            RelativeLayout mapiLeftLayout = subview.findViewById(R.id.left_layout);
            RelativeLayout mapiRightLayout = subview.findViewById(R.id.right_layout);

            // Each side gets half the width by integer division. For example, 1081 px gives 540
            // and 540, leaving one pixel unassigned.
            LinearLayout.LayoutParams mapiLeftParams = new LinearLayout.LayoutParams(
                    screenWidth / 2, LinearLayout.LayoutParams.MATCH_PARENT);
            mapiLeftLayout.setLayoutParams(mapiLeftParams);

            LinearLayout.LayoutParams mapiRightParams = new LinearLayout.LayoutParams(
                    screenWidth / 2, LinearLayout.LayoutParams.MATCH_PARENT);
            mapiRightLayout.setLayoutParams(mapiRightParams);
        } else {
            subview = inflater.inflate(R.layout.mapi_view_protocol_portrait_layout, null);
        }

        okBtn = subview.findViewById(R.id.ok_button); // 确定按钮
        cancelBtn = subview.findViewById(R.id.cancel_button); // 取消按钮

        checkUserProtocolView = subview.findViewById(R.id.check_agree_iv_1);
        checkPersonalProtocolView = subview.findViewById(R.id.check_agree_iv_2);
        userProtocolWebView = subview.findViewById(R.id.user_protocol_web_view); // 用户协议界面
        personalProtocolWebView = subview.findViewById(R.id.personal_protocol_web_view); // 个人信息权限协议界面

        checkUserLayout = subview.findViewById(R.id.agree_layout_1);
        checkPersonalLayout = subview.findViewById(R.id.agree_layout_2);

        viewGroup.addView(subview);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getView() is the FrameLayout returned by onCreateView, so the cast to ViewGroup holds.
        populateViewForOrientation(LayoutInflater.from(getActivity()),
                (ViewGroup) getView());

        // The new views get their listeners and pages again, and the ticks are replayed on them.
        boolean userChecked = userAgreementCheck;
        boolean personalChecked = personalInfoAgreementCheck;
        // Both flags are reset first because each replayed click toggles its flag. A click on a
        // flag still set to true would turn it off.
        userAgreementCheck = false;
        personalInfoAgreementCheck = false;
        // Calling onActivityCreated with null disables OK again, reloads both pages and attaches
        // listeners to the new views.
        onActivityCreated(null);
        if (userChecked) {
            checkUserLayout.performClick();
        }
        if (personalChecked) {
            checkPersonalLayout.performClick();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // OK starts disabled; only the two tick listeners can enable it.
        okBtn.setEnabled(false);

        userProtocolWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        personalProtocolWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Both addresses come from CommAPI, and each load starts fresh whenever this method runs.
        userProtocolWebView.loadUrl(CommAPI.getInstance().getServiceUrl());
        personalProtocolWebView.loadUrl(CommAPI.getInstance().getPrivacyUrl());

        checkUserLayout.setClickable(true);
        checkUserLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the flag, swaps the checkbox icon, then recomputes OK from both flags.
                // The personal listener below repeats this logic, so a change to one must be
                // matched in the other.
                userAgreementCheck = !userAgreementCheck;
                if (userAgreementCheck) {
                    checkUserProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_on));
                } else {
                    checkUserProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_off));
                }

                if (userAgreementCheck && personalInfoAgreementCheck) {
                    okBtn.setEnabled(true);
                    okBtn.setBackgroundResource(R.drawable.mapi_selector_draviza_btn_bg);
                } else {
                    okBtn.setEnabled(false);
                    // The disabled look replaces the selector drawable with a plain colour
                    // background.
                    okBtn.setBackgroundColor(0xff2d2d2d);
                }
            }
        });

        checkPersonalLayout.setClickable(true);
        checkPersonalLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                personalInfoAgreementCheck = !personalInfoAgreementCheck;
                if (personalInfoAgreementCheck) {
                    checkPersonalProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_on));
                } else {
                    checkPersonalProtocolView.setImageDrawable(getResources().getDrawable(R.drawable.mapi_checkbox_off));
                }

                if (userAgreementCheck && personalInfoAgreementCheck) {
                    okBtn.setEnabled(true);
                    okBtn.setBackgroundResource(R.drawable.mapi_selector_draviza_btn_bg);
                } else {
                    okBtn.setEnabled(false);
                    okBtn.setBackgroundColor(0xff2d2d2d);
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Any loading dialog still showing is closed before the activity finishes with a
                // cancelled result.
                LoadingDialogHelper.getInstance().dismiss();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Both agreements are stored as "1" under their keys before moving on. The button
                // is enabled only while both ticks are on.
                MAPISettingUtils.setSetting(getActivity(), "_mapi_user_agreement", "1");
                MAPISettingUtils.setSetting(getActivity(), "_mapi_personal_info_agreement", "1");

                ((MAPIAccountActivity) getActivity()).toSelectLoginFragment();
            }
        });

    }


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
