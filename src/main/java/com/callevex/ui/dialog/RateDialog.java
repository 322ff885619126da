/*
 * Non-cancelable rating prompt with three buttons. Each button calls one RateListener method and
 * then dismisses. Because the back key and outside touches are disabled, the dialog only closes
 * itself through one of these callbacks.
 */
package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mad.video.R;

public class RateDialog extends Dialog {

    private RateListener rateListener;

    public RateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Only this constructor sets the listener. The buttons call it without a null check, so it
     * must be non-null.
     */
    public RateDialog(Activity activity, RateListener rateListener) {
        super(activity, R.style.customPickerDialog);
        this.rateListener = rateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        findViewById(R.id.rate).setOnClickListener(view -> {
            // The listener runs before dismiss, while the dialog is still showing.
            rateListener.onRate();
            dismiss();
        });
        findViewById(R.id.later).setOnClickListener(view -> {
            rateListener.onLater();
            dismiss();
        });
        findViewById(R.id.no_tnk).setOnClickListener(view -> {
            rateListener.onNoThanks();
            dismiss();
        });
    }

    public static interface RateListener {
        void onRate();

        void onLater();

        void onNoThanks();
    }
}
