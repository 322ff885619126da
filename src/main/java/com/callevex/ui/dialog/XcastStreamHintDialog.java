/*
 * Non-cancelable hint dialog with one OK button that notifies an optional EventListener and then
 * closes. The layout is picked once in onCreate from the current orientation. Portrait uses one
 * layout, and any other orientation uses the landscape one.
 */
package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mad.video.R;

public class XcastStreamHintDialog extends Dialog {

    private EventListener eventListener;

    public XcastStreamHintDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public XcastStreamHintDialog(Activity activity, EventListener eventListener) {
        super(activity, R.style.customPickerDialog);
        this.eventListener = eventListener;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The orientation is checked only when the dialog is created.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.dialog_xcast_hint);
        } else {
            setContentView(R.layout.dialog_xcast_hint_land);
        }
        // With back and outside touches disabled, OK is the only way the dialog closes itself.
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        findViewById(R.id.ok).setOnClickListener(view -> {
            if (eventListener != null) {
                // The listener runs before dismiss, while the dialog is still showing.
                eventListener.onOk();
            }
            dismiss();
        });
    }

    public static interface EventListener {
        void onOk();
    }
}
