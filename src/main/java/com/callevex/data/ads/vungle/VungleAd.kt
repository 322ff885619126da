/*
 * Adapts the Vungle SDK to the app's Ad contract for inline banners, a pause banner, a button ad
 * and a player interstitial. A load requested before the SDK is initialized is stored as a pending
 * method reference with its arguments. The init success callback replays each stored load with
 * tier 0. Interstitial loads race a ten-second timer whose task hops to the handler's thread to
 * report a timeout. The loaded pause banner is kept in a field for later show calls, and play
 * callbacks either reload the button ad or report the interstitial's dismissal.
 */
package com.callevex.data.ads.vungle

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import com.callevex.data.ads.Ad
import com.callevex.util.MadLogger
import com.vungle.warren.AdConfig
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleNativeAd
import java.util.Timer
import java.util.TimerTask

open class VungleAd(context: Context) : Ad(context) {

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object, and timeout callbacks run there rather than on the timer's own thread.
     */
    private val handler = Handler()
    /**
     * A single timer thread serves every interstitial timeout, and at most one task is kept
     * scheduled at a time.
     */
    private val timer = Timer()
    private var timerTask: TimerTask? = null
    private var interstitialPlayerListener: AdInterstitialListener? = null
    private var adButtonListener: AdLoadListener? = null

    /**
     * Cancels the pending timeout if there is one, then purges so cancelled tasks don't pile up in
     * the timer's queue; a null timerTask is handled by the safe call.
     */
    private fun cancelTimerTask() {
        timerTask?.cancel()
        timerTask = null
        timer.purge()
    }

    private fun startInterstitialTimer() {
        // Replaces rather than adds, so a new interstitial load drops the timeout of any earlier
        // one.
        cancelTimerTask()

        timerTask = object : TimerTask() {
            override fun run() {
                MadLogger.log("ADS_LIME", "timerTask")
                handler.post {
                    timeoutListener?.onTimeOut()
                    // Cleared after firing, so each assigned listener gets at most one timeout and
                    // a late load result neither reaches the caller nor auto-shows.
                    timeoutListener = null
                    interstitialPlayerListener = null
                }
            }
        }

        // 10 * 1000 ms gives the load callback a ten-second deadline.
        timer.schedule(timerTask, (10 * 1000).toLong())
    }

    /**
     * Set together with interstitialPlayerListener on each interstitial load and cleared by the
     * timeout or by destroy; only this field receives onTimeOut.
     */
    private var timeoutListener: AdInterstitialListener? = null

    /**
     * Only the timeout and its listener are cleared; pending loaders and the other stored
     * listeners stay in place.
     */
    override fun destroy() {
        try {
            timeoutListener = null
            cancelTimerTask()
        } catch (e: Throwable) {
            MadLogger.log(e)
        }
    }

    /**
     * Container from a banner request made before init, handed to the replayed banner load.
     */
    private var bannerFoldersContainer: ViewGroup? = null
    private var pendingInterstitialListener: AdInterstitialListener? = null
    private var pendingButtonAdListener: AdLoadListener? = null
    /**
     * Each pending slot keeps only the latest request, so a second call before init replaces the
     * first one's arguments.
     */
    private var pendingBannerLoader: ((bannerContainer: ViewGroup?, tier: Int) -> Unit)? = null
    private var pendingButtonAdLoader: ((AdLoadListener?, tier: Int) -> Unit)? = null
    private var pendingPauseBannerLoader: ((tier: Int) -> Unit)? = null
    private var pendingInterstitialLoader: ((AdInterstitialListener?, Boolean, tier: Int) -> Unit)? =
        null
    private var pendingInterstitialShowAfterLoad = false

    /**
     * Pending loads are replayed only on success, and each slot is nulled after its replay so it
     * runs once. After an init error they stay stored until a later successful init.
     */
    override fun init(isPortrait: Boolean) {
        MadLogger.log("ADS_LIME", "init vungle")
        Vungle.init("", context.applicationContext, object : InitCallback {
            override fun onSuccess() {
                MadLogger.log("ADS_LIME", "init vungle success")
                pendingBannerLoader?.let { it(bannerFoldersContainer, 0) }
                pendingBannerLoader = null
                pendingButtonAdLoader?.let {
                    it(pendingButtonAdListener, 0)
                }
                pendingButtonAdLoader = null

                pendingPauseBannerLoader?.let { it(0) }
                pendingPauseBannerLoader = null

                pendingInterstitialLoader?.let {
                    // The interstitial replay passes the showAfterLoad that was requested.
                    it(pendingInterstitialListener, pendingInterstitialShowAfterLoad, 0)
                }
                pendingInterstitialLoader = null
            }

            override fun onAutoCacheAdAvailable(placementId: String?) {
                MadLogger.log("ADS_LIME", "init vungle onAutoCacheAdAvailable")
            }

            override fun onError(throwable: Throwable?) {
                MadLogger.log("ADS_LIME", "init vungle onError ${throwable?.localizedMessage}")
            }
        })

    }

    /**
     * Set only when loadPauseBanner's load succeeds; null means no pause banner is ready.
     */
    private var playPauseBanner: VungleNativeAd? = null

    /**
     * Loads and at once renders a native view into the container, replacing its children; nothing
     * is stored, so each call loads again.
     */
    override fun loadAndShowBanner(bannerContainer: ViewGroup?, tier: Int) {
        if (Vungle.isInitialized()) {

            Vungle.loadAd("", object : LoadAdCallback {
                override fun onAdLoad(placementReferenceId: String?) {
                    MadLogger.log("ADS_LIME", "gallery banner onAdLoad")
                    Vungle.getNativeAd("", AdConfig().apply {
                        adSize = AdConfig.AdSize.VUNGLE_DEFAULT
                    }, object : PlayAdCallback {
                        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
                        }

                        override fun onAdStart(id: String?) {
                        }

                        override fun onError(id: String?, error: Throwable?) {
                        }
                    })?.let {
                        MadLogger.log("ADS_LIME", "gallery banner start")
                        val view = it.renderNativeView()
                        bannerContainer?.removeAllViews()
                        bannerContainer?.addView(view)
                    }
                }

                override fun onError(placementReferenceId: String?, throwable: Throwable?) {
                    MadLogger.log("ADS_LIME", "gallery banner loaded failed ${throwable?.localizedMessage}")
                }
            })
        } else {
            bannerFoldersContainer = bannerContainer
            pendingBannerLoader = ::loadAndShowBanner
        }
    }

    override fun showPlayerPauseBanner(bannerContainer: ViewGroup?): Boolean {
        // The same stored ad is rendered on every call; showing does not clear it.
        playPauseBanner?.let {
            MadLogger.log("ADS_LIME", "PauseBanner banner start")
            val view = it.renderNativeView()
            bannerContainer?.removeAllViews()
            bannerContainer?.addView(view)
        }
        // True only when a view was rendered into a container.
        return playPauseBanner != null && bannerContainer != null
    }

    override fun refreshPlayPauseBanner(isPortrait: Boolean) {

    }

    override fun isPlayerBannerReady(): Boolean {
        return playPauseBanner != null
    }

    override fun loadButtonAd(listener: AdLoadListener?, tier: Int) {
        if (Vungle.isInitialized()) {
            // Kept so showButtonAd's end callback can reload with the same listener.
            adButtonListener = listener
            Vungle.loadAd("", object : LoadAdCallback {
                override fun onAdLoad(placementReferenceId: String?) {
                    MadLogger.log("ADS_LIME", "loadButtonAd load success ")
                    listener?.onLoad()
                }

                override fun onError(placementReferenceId: String?, throwable: Throwable?) {
                    listener?.onFail()
                    MadLogger.log("ADS_LIME", "loadButtonAd load failed ${throwable?.localizedMessage}")
                }
            })
        } else {
            pendingButtonAdLoader = ::loadButtonAd
            pendingButtonAdListener = listener
        }
    }

    override fun showButtonAd(): Boolean {
        // Returns false without loading anything when no ad is playable; loadButtonAd must have
        // succeeded first.
        if (Vungle.canPlayAd("")) {
            Vungle.playAd("", null, object : PlayAdCallback {
                override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
                    // Reloads after each play so the next showButtonAd has an ad ready, reusing
                    // the listener from the last load.
                    loadButtonAd(adButtonListener)
                }

                override fun onAdStart(id: String?) {

                }

                override fun onError(id: String?, error: Throwable?) {

                }

            })
            return true
        }
        return false
    }

    override fun loadPauseBanner(tier: Int) {
        // Cleared before loading, so isPlayerBannerReady reports false until the new ad arrives,
        // and it stays false if the load fails.
        playPauseBanner = null
        if (Vungle.isInitialized()) {
            Vungle.loadAd("", object : LoadAdCallback {
                override fun onAdLoad(placementReferenceId: String?) {
                    MadLogger.log("ADS_LIME", "PauseBanner banner onAdLoad")
                    playPauseBanner = Vungle.getNativeAd("", AdConfig().apply {
                        adSize = AdConfig.AdSize.VUNGLE_DEFAULT
                    }, object : PlayAdCallback {
                        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
                        }

                        override fun onAdStart(id: String?) {
                        }

                        override fun onError(id: String?, error: Throwable?) {
                        }
                    })
                }

                override fun onError(placementReferenceId: String?, throwable: Throwable?) {
                    MadLogger.log("ADS_LIME", "gallery banner loaded failed ${throwable?.localizedMessage}")
                }
            })
        } else {
            pendingPauseBannerLoader = ::loadPauseBanner
        }
    }

    override fun loadPlayerInterstitial(listener: AdInterstitialListener?, showAfterLoad: Boolean, tier: Int) {
        if (Vungle.isInitialized()) {
            // Both listeners are set before the load starts. A timeout nulls them, so onLoad or
            // onFail arriving after ten seconds reaches no one.
            interstitialPlayerListener = listener
            timeoutListener = listener
            Vungle.loadAd("", object : LoadAdCallback {
                override fun onAdLoad(placementReferenceId: String?) {
                    // Stops the timer so no timeout fires after a real result.
                    cancelTimerTask()
                    MadLogger.log("ADS_LIME", "loadPlayerInterstitial load success ")
                    interstitialPlayerListener?.onLoad()
                    if (showAfterLoad && interstitialPlayerListener != null) {
                        showPlayerInterstitialAd()
                    }
                }

                override fun onError(placementReferenceId: String?, throwable: Throwable?) {
                    cancelTimerTask()
                    interstitialPlayerListener?.onFail()
                    MadLogger.log("ADS_LIME", "loadPlayerInterstitial load failed ${throwable?.localizedMessage}")
                }
            })
            startInterstitialTimer()
        } else {
            pendingInterstitialListener = listener
            pendingInterstitialShowAfterLoad = showAfterLoad
            pendingInterstitialLoader = ::loadPlayerInterstitial
        }
    }

    override fun showPlayerInterstitialAd(): Boolean {
        // Plays whatever ad is cached. Dismissal goes to the listener from the last interstitial
        // load, which is null after a timeout.
        if (Vungle.canPlayAd("")) {
            Vungle.playAd("", null, object : PlayAdCallback {
                override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
                    interstitialPlayerListener?.onDismissed()
                }

                override fun onAdStart(id: String?) {
                }

                override fun onError(id: String?, error: Throwable?) {
                }
            })
            return true
        }
        return false
    }
}
