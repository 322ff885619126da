/*
 * Shows the subtitle menu and opens one sub-dialog per button: Opensubtitles search, a folder
 * picker, embedded tracks and timing shift, plus an optional disable toggle. Each sub-dialog
 * receives either the caller's listener directly or a helper listener that closes this dialog
 * before forwarding. The caller's listener may be null, so every call through it is guarded.
 */
package com.callevex.ui.dialog.subtitles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mad.video.R;
import com.callevex.data.entity.TrackInfoWrapper;
import com.callevex.ui.dialog.BaseRevealAnimatedDialog;
import com.callevex.ui.dialog.SubtitlesFolderDialog;

import java.util.List;

public class SubtitleMainDialog extends BaseRevealAnimatedDialog {

    private Activity activity;
    private List<TrackInfoWrapper> tracks;
    private boolean toggleVisible;

    /**
     * Package-private so the helper listeners can forward to it; may be null.
     */
    SubtitleListener listener;

    public SubtitleMainDialog(Activity activity, List<TrackInfoWrapper> tracks, boolean toggleVisible,
                              SubtitleListener listener) {
        super(activity);
        this.tracks = tracks;
        this.activity = activity;
        this.listener = listener;
        this.toggleVisible = toggleVisible;
    }

    @Override
    protected RevealStartDirection getAnimationDirection() {
        return RevealStartDirection.MIDDLE;
    }

    @Override
    public void onBackPressed() {
        // Clearing the dismiss listener first keeps it from firing as well, so a back press
        // reports onDismiss only once.
        setOnDismissListener(null);
        super.onBackPressed();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.opensubtitles)
                .setOnClickListener(v -> {
                    // The caller's listener is handed on to the Opensubtitles dialog, so the
                    // dismiss listener is removed to keep onDismiss from being reported while that
                    // flow continues.
                    setOnDismissListener(null);
                    dismiss();
                    new SubtitleOpensubtitlesDialog(activity)
                            .show(listener);
                });
        findViewById(R.id.add)
                .setOnClickListener(v -> {
                    new SubtitlesFolderDialog(activity)
                            .show(new FolderSubtitleListener(this));
                });
        findViewById(R.id.toggle)
                .setOnClickListener(v -> {
                    // The dismiss listener stays set here, so the caller's onDismiss also fires
                    // through it alongside onDisable.
                    dismiss();
                    if (listener != null) {
                        listener.onDisable();
                    }
                });
        findViewById(R.id.timing)
                .setOnClickListener(v -> {
                    new SubtitleTimingDialog(activity, this.listener)
                            .show();
                });


        setOnDismissListener((dialog) -> {
            if (this.listener != null) {
                this.listener.onDismiss();
            }
        });

        findViewById(R.id.embedded)
                .setOnClickListener(v -> {
                    SubtitleEmbeddedDialog dialog = new SubtitleEmbeddedDialog(activity);
                    dialog.setItems(this.tracks);
                    dialog.setSubtitleListener(new EmbeddedSubtitleListener(this));
                    dialog.show();
                });


        findViewById(R.id.toggle)
                .setVisibility(this.toggleVisible ? View.VISIBLE : View.GONE);
        // Assumes tracks is non-null; the embedded button is hidden when the list is empty.
        findViewById(R.id.embedded)
                .setVisibility(this.tracks.size() <= 0 ? View.GONE : View.VISIBLE);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitle_main;
    }

    public interface SubtitleListener {

        void onDisable();

        void onDismiss();

        void onSelectSubtitle(String path);

        void onSelectEmbedded(int index, String lang);

        void onShiftChanged();
    }
}
