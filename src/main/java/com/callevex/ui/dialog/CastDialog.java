/*
 * Full-screen, non-cancelable chooser for one of four cast modes, numbered 0 to 3 and stored in
 * Settings. Each row click writes its number to Settings, redraws the check icons, passes the same
 * number to the optional CastModeListener and dismisses. updateCheckmarks reads the mode back from
 * Settings rather than from the click, so the marks always reflect what Settings holds. Within
 * this class, a row click is the only way the dialog closes.
 */
package com.callevex.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mad.video.R;

import tv.danmaku.ijk.Settings;

public class CastDialog extends Dialog {

    private ImageView chromecastIcon;
    private ImageView allcastIcon;
    private ImageView localcastIcon;
    private ImageView xcastIcon;
    private Settings settings;

    /**
     * The listener is optional and is read at click time, so it can be set before or after show.
     */
    private CastModeListener castModeListener;

    public CastDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public CastDialog(Context context) {
        super(context, R.style.customDialog);
    }

    public void setCastListener(CastModeListener castModeListener) {
        this.castModeListener = castModeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cast);
        // Settings must exist before the first updateCheckmarks call below, which reads the stored
        // mode from it.
        settings = new Settings(getContext());
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // MATCH_PARENT in both directions makes the window fill the screen, so the 0.75 dim covers
        // everything behind it.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The back key and outside touches do not close the dialog.
        setCancelable(false);

        // All four icons must be found before updateCheckmarks runs, because it sets an image on
        // each of them.
        chromecastIcon = (ImageView) findViewById(com.kiwi.video.player.R.id.check_chromecast);
        allcastIcon = (ImageView) findViewById(com.kiwi.video.player.R.id.check_allcast);
        localcastIcon = (ImageView) findViewById(com.kiwi.video.player.R.id.check_localcast);
        xcastIcon = (ImageView) findViewById(com.kiwi.video.player.R.id.check_xcast);

        findViewById(com.kiwi.video.player.R.id.chromecast_item).setOnClickListener(v -> {
            // The mode is saved before updateCheckmarks so that the redraw, which reads Settings,
            // shows the new choice.
            settings.setCastMode(0);
            updateCheckmarks();
            if (castModeListener != null) {
                castModeListener.onCastMode(0);
            }
            dismiss();
        });

        findViewById(com.kiwi.video.player.R.id.allcast_item).setOnClickListener(v -> {
            settings.setCastMode(1);
            updateCheckmarks();
            if (castModeListener != null) {
                castModeListener.onCastMode(1);
            }
            dismiss();
        });

        findViewById(com.kiwi.video.player.R.id.localcast_item).setOnClickListener(v -> {
            settings.setCastMode(2);
            updateCheckmarks();
            if (castModeListener != null) {
                castModeListener.onCastMode(2);
            }
            dismiss();
        });

        findViewById(R.id.cast_xcast).setOnClickListener(v -> {
            settings.setCastMode(3);
            updateCheckmarks();
            if (castModeListener != null) {
                castModeListener.onCastMode(3);
            }
            dismiss();
        });

        // Shows the stored mode as soon as the dialog opens.
        updateCheckmarks();
    }

    /**
     * Every icon is reset to off, and then only the one matching the stored mode is turned on. For
     * example, a stored 2 lights only localcastIcon. A value outside 0 to 3 leaves all four off.
     */
    private void updateCheckmarks() {
        chromecastIcon.setImageResource(R.drawable.ic_cast_check_off);
        allcastIcon.setImageResource(R.drawable.ic_cast_check_off);
        localcastIcon.setImageResource(R.drawable.ic_cast_check_off);
        xcastIcon.setImageResource(R.drawable.ic_cast_check_off);

        switch (settings.getCastMode()) {
            case 0:
                chromecastIcon.setImageResource(R.drawable.ic_cast_check_on);
                break;
            case 1:
                allcastIcon.setImageResource(R.drawable.ic_cast_check_on);
                break;
            case 2:
                localcastIcon.setImageResource(R.drawable.ic_cast_check_on);
                break;
            case 3:
                xcastIcon.setImageResource(R.drawable.ic_cast_check_on);
                break;
        }
    }

    /**
     * Receives the same 0 to 3 number that was just written to Settings.
     */
    public static interface CastModeListener {
        void onCastMode(int castMode);
    }
}
