/*
 * Bridges the embedded-track picker back to the main subtitle dialog. Picking a track closes the
 * main dialog and forwards the track index and language to its outer listener. Its onDismiss
 * closes the main dialog without calling the outer listener directly.
 */
package com.callevex.ui.dialog.subtitles;

/**
 * Listener for subtitle selection in the {@link SubtitleEmbeddedDialog}
 */
class EmbeddedSubtitleListener implements SubtitleMainDialog.SubtitleListener {

    final SubtitleMainDialog dialog;

    EmbeddedSubtitleListener(SubtitleMainDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDisable() {
        // n/a
    }

    @Override
    public void onDismiss() {
        dialog.dismiss();
    }

    @Override
    public void onSelectSubtitle(String path) {
        // n/a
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

    }
}
