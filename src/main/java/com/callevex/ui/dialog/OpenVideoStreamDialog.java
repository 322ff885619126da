/*
 * Asks for a stream address and opens it in PlayerActivity, passing the autoPlay flag given at
 * construction. OK with non-empty text dismisses first and then starts playback with Uri.parse of
 * the raw text. Empty text leaves the dialog open. Cancel hides the keyboard and dismisses. The
 * (Context, int) constructor leaves autoPlay false.
 */
package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.mad.video.R;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.util.UiUtils;

public class OpenVideoStreamDialog extends Dialog {

    private boolean autoPlay;

    public OpenVideoStreamDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public OpenVideoStreamDialog(Activity activity, boolean autoPlay) {
        super(activity, R.style.customPickerDialog);
        this.autoPlay = autoPlay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_open_network_stream);
        setCancelable(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ((EditText) findViewById(R.id.streamUrl)).setRawInputType(InputType.TYPE_CLASS_TEXT);
        ((EditText) findViewById(R.id.streamUrl)).setTextIsSelectable(true);
        findViewById(R.id.right).setOnClickListener(view -> {
            String text = ((EditText) findViewById(R.id.streamUrl)).getText().toString();
            // TextUtils.isEmpty rejects only null or zero-length text. Text made only of spaces
            // goes on to Uri.parse unchanged.
            if (!TextUtils.isEmpty(text)) {
                dismiss();
                PlayerActivity.playVideo(getContext(), Uri.parse(text), autoPlay);
            }
        });
        findViewById(R.id.left).setOnClickListener(view -> {
            // The keyboard is hidden through the stream field before the dialog goes away.
            UiUtils.hideKeyboard(getContext(), (EditText) findViewById(R.id.streamUrl));
            dismiss();
        });
    }

}
