/*
 * Wraps the application's default SharedPreferences in typed getter and setter pairs, one pair per
 * preference key. Each getter reads with a fixed default, so an unset key returns that default
 * instead of failing. Each setter writes through apply(), which is visible to later reads at once
 * and reaches disk in the background. An instance holds only the preferences handle, so any number
 * can be built from any Context and all see the same values; the tests rely on this when they
 * build a fresh Settings to check what the app stored.
 */
package tv.danmaku.ijk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class Settings {
    private final SharedPreferences prefs;

    public Settings(Context context) {
        // Going through the application context means a Settings kept beyond an Activity's life
        // does not hold on to that Activity, and an Activity or the Application both reach the
        // same preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The private helpers keep each key's type in one place; reading a key with a type other than
     * the one it was written with makes SharedPreferences throw ClassCastException.
     */
    private int getInt(String key, int def) { return prefs.getInt(key, def); }
    private void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    /**
     * Long keys always default to 0, so a reading of 0 cannot tell an unset timestamp or counter
     * from a stored 0.
     */
    private long getLong(String key) { return prefs.getLong(key, 0L); }
    private void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    private boolean getBool(String key, boolean def) { return prefs.getBoolean(key, def); }
    private void putBool(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    /**
     * Passing null to putString removes the key, so a later read returns the default again.
     */
    private String getString(String key, String def) { return prefs.getString(key, def); }
    private void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public long getFirstTimeLaunch() { return getLong("first_time_launch"); }
    public void setFirstTimeLaunch(long value) { putLong("first_time_launch", value); }

    /** 0 is the grid, 1 the list. */
    public int getGalleryListMode() { return getInt("gallery_list_mode", 0); }
    public void setGalleryListMode(int value) { putInt("gallery_list_mode", value); }

    /** 1 sorts folders and videos by name; any other value keeps the stored order. */
    public int getFoldersSortId() { return getInt("folders_sort_id", 0); }
    public void setFoldersSortId(int value) { putInt("folders_sort_id", value); }

    public boolean getIgnoreNoMedia() { return getBool("ignore_no_media", false); }
    public void setIgnoreNoMedia(boolean value) { putBool("ignore_no_media", value); }

    /** 0 asks, 1 resumes, 2 plays from the start. */
    public int getResumeMode() { return getInt("resume_mode", 0); }
    public void setResumeMode(int value) { putInt("resume_mode", value); }

    /** 0 follows the system, 1 landscape, 2 portrait. */
    public int getOrientationMode() { return getInt("orientation_mode", 0); }
    public void setOrientationMode(int value) { putInt("orientation_mode", value); }

    public int getNotchMode() { return getInt("notch_mode", 0); }
    public void setNotchMode(int value) { putInt("notch_mode", value); }

    /**
     * Unlike the other flags here, this one defaults to true, so a fresh install has it on.
     */
    public boolean getDoubleBack() { return getBool("double_back", true); }
    public void setDoubleBack(boolean value) { putBool("double_back", value); }

    public boolean getKeepScreenInFloat() { return getBool("keep_screen_in_float", false); }
    public void setKeepScreenInFloat(boolean value) { putBool("keep_screen_in_float", value); }

    /** In sp. */
    public int getSubtitleSize() { return getInt("subtitle_size", 20); }
    public void setSubtitleSize(int value) { putInt("subtitle_size", value); }

    /** In seconds. */
    public float getSubtitleShift() { return prefs.getFloat("subtitle_shift", 0f); }
    public void setSubtitleShift(float value) { prefs.edit().putFloat("subtitle_shift", value).apply(); }

    /** 0 Chromecast, 1 AllCast, 2 LocalCast, 3 XCast. */
    public int getCastMode() { return getInt("cast_mode", 0); }
    public void setCastMode(int value) { putInt("cast_mode", value); }

    public int getPlayerCount() { return getInt("player_count", 0); }
    public void setPlayerCount(int value) { putInt("player_count", value); }

    public long getTimeVideoWatched() { return getLong("time_video_watched"); }
    public void setTimeVideoWatched(long value) { putLong("time_video_watched", value); }

    public long getRateLaterTime() { return getLong("rate_later_time"); }
    public void setRateLaterTime(long value) { putLong("rate_later_time", value); }

    public boolean isRated() { return getBool("rated", false); }
    /**
     * Only ever stores true; this class offers no way to clear the flag once it is set.
     */
    public void setRated() { putBool("rated", true); }

    public void setBrightness(int value) { putInt("brightness", value); }

    /** Index into R.array.aspect_ratio. */
    public int getAspectId() { return getInt("aspect_id", 0); }
    public void setAspectId(int value) { putInt("aspect_id", value); }

    /**
     * Marks that the one-time streaming hint was shown; the casting tests expect it still false
     * after install prompts are only cancelled, and true after the first stream cast.
     */
    public boolean getXCastHintShown() { return getBool("xcast_hint_shown", false); }
    public void setXCastHintShown(boolean value) { putBool("xcast_hint_shown", value); }

    public String getOpenSubtitleUser() { return getString("open_subtitle_user", ""); }
    public void setOpenSubtitleUser(String value) { putString("open_subtitle_user", value); }

    public String getOpenSubtitleP() { return getString("open_subtitle_p", ""); }
    public void setOpenSubtitleP(String value) { putString("open_subtitle_p", value); }

    public String getOpenSubtitleToken() { return getString("open_subtitle_token", ""); }
    public void setOpenSubtitleToken(String value) { putString("open_subtitle_token", value); }

    /** The OpenSubtitles XML-RPC address; a run or a test points it at a server of its own. */
    public String getOpenSubtitlesUrl() { return getString("open_subtitles_url", "https://api.opensubtitles.org:443/xml-rpc"); }
    public void setOpenSubtitlesUrl(String value) { putString("open_subtitles_url", value); }

    /** 0 is the hardware decoder, 1 the software one (DecoderPopupView's positions). */
    public int getDecoder() { return getInt("decoder", 0); }
    public void setDecoder(int value) { putInt("decoder", value); }

    /**
     * The default is the three-letter code for English; the value is stored as given, with no
     * check here.
     */
    public String getSelectedLangIso3() { return getString("selected_lang_iso3", "eng"); }
    public void setSelectedLangIso3(String value) { putString("selected_lang_iso3", value); }
}
