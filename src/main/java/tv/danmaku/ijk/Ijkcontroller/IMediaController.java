package tv.danmaku.ijk.Ijkcontroller;

import android.widget.MediaController;

/**
 * What IjkVideoView.setMediaController takes: the video view hands itself over as the player, and
 * shows the controls once prepared. IjkPlayerControl.getMediaControllerWrapper returns one.
 */
public interface IMediaController {
    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show();

    void hide();

    boolean isShowing();

    void setEnabled(boolean enabled);
}
