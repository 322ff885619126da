/*
 * Connects the recent-subtitles list to the Opensubtitles dialog. Clearing the list hides that
 * dialog's previously-downloaded button, and picking an entry forwards its path to the outer
 * listener before closing the dialog.
 */
package com.callevex.ui.dialog.subtitles;

import android.view.View;

import org.jetbrains.annotations.NotNull;

/**
 * Listener for the {@link SubtitleRecentDialog}
 */
class RecentSubtitleListener implements SubtitleRecentDialog.SubtitleSelectionListener {

    final SubtitleOpensubtitlesDialog dialog;

    RecentSubtitleListener(SubtitleOpensubtitlesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onRemoveAll() {
        dialog.previouslyDownloaded.setVisibility(View.GONE);
    }

    @Override
    public void onSelect(@NotNull String path) {
        if (dialog.listener != null) {
            dialog.listener.onSelectSubtitle(path);
        }
        dialog.dismiss();
    }
}
