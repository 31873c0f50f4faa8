/*
 * Keeps at most one loading dialog on screen. show() always dismisses the current dialog before
 * building a new one, and dismiss() forgets it, so calls can repeat safely in any order. The
 * dialog is not cancelable, so only dismiss() closes it.
 */
package com.velmelio.mapi.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velmelio.mapi.R;

/**
 * 请求过程中显示的加载框，同一时间只有一个
 */
public class LoadingDialogHelper {

    private static LoadingDialogHelper instance = null;

    /**
     * Null whenever no loading dialog is showing.
     */
    private Dialog dialog;

    public static synchronized LoadingDialogHelper getInstance() {
        if (instance == null) {
            instance = new LoadingDialogHelper();
        }
        return instance;
    }

    public void show(Context context, String tip) {
        // Closing the previous dialog first keeps a second request from stacking another one.
        dismiss();
        View view = LayoutInflater.from(context).inflate(R.layout.mapi_layout_loading_dialog, null);
        ((TextView) view.findViewById(R.id.msg_tv)).setText(tip);
        dialog = new Dialog(context, R.style.MAPI_Dialog);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
