/*
 * Lets the user nudge the stored subtitle time shift in steps of 0.1 or 1 second, or reset it.
 * Each change is saved to Settings immediately and the new value is shown in a toast. The listener
 * hears onShiftChanged once, when the dialog is dismissed after at least one button press.
 */
package com.callevex.ui.dialog.subtitles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.mad.video.R;
import com.callevex.ui.dialog.BaseRevealAnimatedDialog;

import java.util.Locale;

import tv.danmaku.ijk.Settings;

public class SubtitleTimingDialog extends BaseRevealAnimatedDialog implements View.OnClickListener {

    private Settings settings;
    private Toast toast;
    private SubtitleMainDialog.SubtitleListener listener;
    /**
     * Set by any button press, reset included; checked on dismiss.
     */
    private boolean shiftChanged;

    public SubtitleTimingDialog(Activity activity, SubtitleMainDialog.SubtitleListener listener) {
        super(activity);
        settings = new Settings(activity);
        this.listener = listener;
    }

    @Override
    protected RevealStartDirection getAnimationDirection() {
        return RevealStartDirection.MIDDLE;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts false so merely opening and closing the dialog reports nothing.
        this.shiftChanged = false;
        findViewById(R.id.min_0_1).setOnClickListener(this);
        findViewById(R.id.plus_0_1).setOnClickListener(this);
        findViewById(R.id.min_1).setOnClickListener(this);
        findViewById(R.id.plus_1).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);

        setOnDismissListener((dialog) -> {
            if (this.shiftChanged) {
                if (this.listener != null) {
                    this.listener.onShiftChanged();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitle_timing;
    }

    @Override
    public void onClick(View v) {
        this.shiftChanged = true;
        // Steps apply to the stored value, so 0.3 becomes 1.3 after a +1 tap; float steps of 0.1
        // can drift slightly, which the one-decimal label hides.
        float shift = settings.getSubtitleShift();
        switch (v.getId()) {
            case R.id.plus_0_1:
                shift += 0.1;
                break;
            case R.id.min_0_1:
                shift -= 0.1;
                break;
            case R.id.plus_1:
                shift += 1.0;
                break;
            case R.id.min_1:
                shift -= 1.0;
                break;
            case R.id.reset:
                // Reset returns early so the label shows Reset instead of a number.
                settings.setSubtitleShift(0.0f);
                refreshShiftLabel(true);
                return;
        }
        settings.setSubtitleShift(shift);
        refreshShiftLabel(false);
    }

    private void refreshShiftLabel(boolean isReset) {
        float shiftNumber = settings.getSubtitleShift();
        String shift = "Reset";
        if (!isReset) {
            shift = String.format(Locale.US, "%.1f", shiftNumber);
            // Only positive values get a plus sign: 1.3 shows +1.3 sec, -0.5 shows -0.5 sec and
            // zero shows 0.0 sec.
            shift = (shiftNumber > 0 ? ("+" + shift) : shift) + " sec";
        }
        // Cancelling the previous toast lets rapid taps show the latest value at once instead of
        // queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), shift, Toast.LENGTH_SHORT);
        toast.show();
    }
}
