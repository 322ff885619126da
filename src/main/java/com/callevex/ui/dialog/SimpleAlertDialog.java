/*
 * Message dialog with up to two buttons, set up through setters that onCreate reads once. Each
 * button calls its listener, if set, with which set to 1, and then dismisses. A button with no
 * text resource stays INVISIBLE. requestPositiveFocus gives the positive button the first focus,
 * but only when that button is shown.
 */
package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.mad.video.R;

import tv.danmaku.ijk.Settings;

public class SimpleAlertDialog extends Dialog {

    private String message;
    /**
     * A value of -1 means the button was never set, and onCreate then hides it.
     */
    private int positiveTextRes = -1;
    private int negativeTextRes = -1;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private boolean focusPositive;

    public SimpleAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public SimpleAlertDialog(Activity activity) {
        super(activity, R.style.customDialog);
        new Settings(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        findViewById(R.id.right).setOnClickListener(view -> {
            if (positiveListener != null) {
                // The which argument is always 1, so the two listeners are told apart only by
                // which one is registered.
                positiveListener.onClick(SimpleAlertDialog.this, 1);
            }
            dismiss();
        });
        findViewById(R.id.left).setOnClickListener(view -> {
            if (negativeListener != null) {
                negativeListener.onClick(SimpleAlertDialog.this, 1);
            }
            dismiss();
        });
        if (positiveTextRes != -1) {
            findViewById(R.id.right).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.right)).setText(positiveTextRes);
            // Focus is only requested when the positive button is visible. The flag is read only
            // here, so it must be set before the dialog is created.
            if (focusPositive) {
                findViewById(R.id.right).requestFocus();
            }
        } else {
            findViewById(R.id.right).setVisibility(View.INVISIBLE);
        }
        if (negativeTextRes != -1) {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.left)).setText(negativeTextRes);
        } else {
            findViewById(R.id.left).setVisibility(View.INVISIBLE);
        }
        ((TextView) findViewById(R.id.message)).setText(message);
    }

    /**
     * Only stores a flag. onCreate acts on it, so this must be called before the first show.
     */
    public void requestPositiveFocus() {
        this.focusPositive = true;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButton(@StringRes int negativeTextRes, OnClickListener negativeListener) {
        this.negativeTextRes = negativeTextRes;
        this.negativeListener = negativeListener;
    }

    public void setPositiveButton(@StringRes int positiveTextRes, OnClickListener positiveListener) {
        this.positiveTextRes = positiveTextRes;
        this.positiveListener = positiveListener;
    }
}
