/*
 * Builds a styled dialog from the mapi_custom_dialog layout. Builder setters only record values,
 * and create() applies them in one pass. That pass sets the title, shows or hides the message,
 * appends any custom view and wires up to two buttons. The whole footer is hidden when neither
 * button has text. Because each button dismisses the dialog after its listener runs, callers never
 * need to close it themselves. Settings given after create() do not affect a dialog already built.
 */
package com.velmelio.mapi.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmelio.mapi.R;

/**
 * 自定义对话框：标题、消息或自定义视图，以及最多两个按钮
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        // Every instance uses the MAPI_Dialog style, whichever builder options are set.
        super(context, R.style.MAPI_Dialog);
    }

    public static class Builder {

        private Context context;
        private String title;
        private String message;
        private View contentView;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonListener;
        private DialogInterface.OnClickListener negativeButtonListener;
        /**
         * Applied by create() through setCancelable, so back presses and outside taps close the
         * dialog unless this is set to false.
         */
        private boolean cancelable = true;
        /**
         * Any value of zero or below leaves the window's own layout untouched.
         */
        private int width = 0;   // 0 表示使用默认宽度

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * A null text hides this button, even when a listener is given.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            // Inflated without a parent; setContentView below attaches it to the dialog.
            View layout = LayoutInflater.from(context).inflate(R.layout.mapi_custom_dialog, null);

            ((TextView) layout.findViewById(R.id.title)).setText(title);
            TextView messageView = layout.findViewById(R.id.view_message);
            // A null message removes its view from the layout instead of leaving an empty line.
            if (message != null) {
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
            if (contentView != null) {
                ((ViewGroup) layout.findViewById(R.id.content)).addView(contentView);
            }

            setupButton(dialog, layout.findViewById(R.id.positiveButton),
                    positiveButtonText, positiveButtonListener, DialogInterface.BUTTON_POSITIVE);
            setupButton(dialog, layout.findViewById(R.id.negativeButton),
                    negativeButtonText, negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
            // With both texts null, both buttons are already hidden; hiding the footer removes the
            // empty bar as well.
            if (positiveButtonText == null && negativeButtonText == null) {
                layout.findViewById(R.id.footer).setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            // The window size is set after setContentView. The width is in pixels and the height
            // wraps the content.
            if (width > 0) {
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        /**
         * 按钮点击后执行回调并关闭对话框；没有文字的按钮不显示
         */
        private void setupButton(final CustomDialog dialog, Button button, String text,
                                 final DialogInterface.OnClickListener listener, final int which) {
            // No click listener is attached to a hidden button.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener receives the dialog and the which constant passed in, here
                        // BUTTON_POSITIVE or BUTTON_NEGATIVE. It runs before the dialog is
                        // dismissed.
                        listener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
        }
    }
}
