// Stand-in for ijkplayer-java's ITrackInfo (not served): the one member the app reads.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    String getLanguage();
}
