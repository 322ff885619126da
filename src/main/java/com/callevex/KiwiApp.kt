/*
 * Application subclass that sets up process-wide services when the process starts. It stores the
 * application context in a companion field for code without a Context, starts Flurry with logging,
 * initializes ActiveAndroid, prunes old video metadata and records the first launch time once. It
 * can also register a cast session listener on the shared CastContext. When a session ends, that
 * listener stops local streaming and unregisters itself, and onTerminate unregisters it as well.
 * The cast helpers read appContext, so they only work after onCreate has assigned it.
 */
package com.callevex

import android.content.Context
import android.os.Build
import android.os.StrictMode
import androidx.multidex.MultiDexApplication
import com.activeandroid.ActiveAndroid
import com.flurry.android.FlurryAgent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.callevex.component.casting.CastServer
import com.callevex.data.VideoManager
import com.callevex.util.MadLogger
import com.callevex.util.UiUtils
import tv.danmaku.ijk.Settings

class KiwiApp : MultiDexApplication() {
    /**
     * Kept so removeGlobalCastListener can hand the same instance back to the session manager; it
     * stays null until addGlobalCastListener runs while cast is available.
     */
    var castSessionListener: SessionManagerListener<CastSession>? = null


    /**
     * Registers only when UiUtils.isCastAvailable returns true; otherwise nothing is created and
     * the field keeps its previous value.
     */
    fun addGlobalCastListener() {
        MadLogger.log("CastVideoController set global listener")
        if (UiUtils.isCastAvailable(this)) {

            castSessionListener = object : SessionManagerListener<CastSession> {
                override fun onSessionStarting(session: CastSession?) {
                }

                override fun onSessionResuming(session: CastSession?, sessionId: String?) {
                }

                override fun onSessionStarted(session: CastSession?, sessionId: String?) {
                }

                override fun onSessionEnding(session: CastSession?) {
                    MadLogger.log("CastVideoController APP onSessionEnding")
                }

                override fun onSessionResumed(session: CastSession?, wasSuspended: Boolean) {
                }

                override fun onSessionResumeFailed(session: CastSession?, error: Int) {
                }

                override fun onSessionSuspended(session: CastSession?, error: Int) {
                    MadLogger.log("CastVideoController APP onSessionSuspended")
                }

                override fun onSessionEnded(session: CastSession?, error: Int) {
                    MadLogger.log("CastVideoController APP onSessionEnded")
                    // Stops the stream and then detaches this listener, so a later cast session is
                    // only observed after another addGlobalCastListener call.
                    CastServer.stopStreaming(appContext)
                    removeGlobalCastListener()
                }

                override fun onSessionStartFailed(session: CastSession?, error: Int) {
                }
            }
            val mgr = CastContext.getSharedInstance(appContext)
            mgr.sessionManager.addSessionManagerListener(castSessionListener, CastSession::class.java)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // On API 24 and above the StrictMode method is found by reflection and invoked as a static
        // method (null receiver); any failure is only printed and startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Assigned before the other initializers run, because the cast helpers and other code read
        // KiwiApp.appContext instead of taking a Context.
        appContext = applicationContext

        FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, FLURRY_APP_ID)

        ActiveAndroid.initialize(this)

        VideoManager().clearOldVideoMeta()

        val settings = Settings(this)
        // A stored 0 means no launch has been recorded yet, so the timestamp is written on the
        // first launch and kept unchanged on every later one.
        if(settings.firstTimeLaunch == 0L)
            settings.firstTimeLaunch = System.currentTimeMillis()
    }

    /**
     * Unregisters the cast listener before closing ActiveAndroid.
     */
    override fun onTerminate() {
        super.onTerminate()
        removeGlobalCastListener()
        ActiveAndroid.dispose()
    }

    companion object {
        /**
         * Declared lateinit, so any read before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
    }

    /**
     * Removes whatever listener castSessionListener currently holds, and does not clear the field
     * afterward.
     */
    fun removeGlobalCastListener() {
        if (UiUtils.isCastAvailable(this)) {
            val mgr = CastContext.getSharedInstance(appContext)
            mgr.sessionManager.removeSessionManagerListener(castSessionListener, CastSession::class.java)
        }
    }
}
