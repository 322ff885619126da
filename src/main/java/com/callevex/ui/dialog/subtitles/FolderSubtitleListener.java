/*
 * Relays results from the folder picker to the main subtitle dialog's outer listener, closing the
 * main dialog first in every relayed case: a dismiss, a chosen subtitle file path or an embedded
 * track.
 */
package com.callevex.ui.dialog.subtitles;

/**
 * Listener for subtitle selection in the {@link com.callevex.ui.dialog.SubtitlesFolderDialog}
 */
class FolderSubtitleListener implements SubtitleMainDialog.SubtitleListener {

    final SubtitleMainDialog dialog;

    FolderSubtitleListener(SubtitleMainDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDisable() {
        // n/a
    }

    @Override
    public void onDismiss() {
        // Unlike the embedded-track listener, a dismissal here is also forwarded to the outer
        // listener directly.
        dialog.dismiss();
        if (this.dialog.listener != null) {
            this.dialog.listener.onDismiss();
        }
    }

    @Override
    public void onSelectSubtitle(String path) {
        dialog.dismiss();
        if (this.dialog.listener != null) {
            this.dialog.listener.onSelectSubtitle(path);
        }
    }

    @Override
    public void onSelectEmbedded(int index, String lang) {
        dialog.dismiss();
        if (this.dialog.listener != null) {
            this.dialog.listener.onSelectEmbedded(index, lang);
        }
    }

    @Override
    public void onShiftChanged() {
        // n/a
    }
}
