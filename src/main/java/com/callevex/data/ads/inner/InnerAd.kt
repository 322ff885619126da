/*
 * Wraps the Inneractive SDK behind the shared Ad interface for four placements: an inline banner,
 * a pause banner, a button fullscreen ad and a player interstitial. Each load method destroys its
 * old spot, creates a new one with a matching unit controller, attaches a request listener and
 * then requests. On failure it calls itself with tier plus one, up to a cap set per placement.
 * Show methods act only when the stored spot is ready. The interstitial alone keeps state across
 * calls: a listener field and a timer compete to deliver load, fail or timeout.
 */
package com.callevex.data.ads.inner

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.callevex.data.ads.Ad
import com.callevex.data.ads.AdInterstitialCommonListener
import com.callevex.util.MadLogger
import java.util.Timer
import java.util.TimerTask

class InnerAd(context: Context) : Ad(context) {

    /**
     * Each spot is replaced on every load of its placement and released in destroy, so show
     * methods only ever see the latest request.
     */
    private var bannerSpot: InneractiveAdSpot? = null
    private var pauseBannerSpot: InneractiveAdSpot? = null
    private var interstitialSpot: InneractiveAdSpot? = null
    private var buttonSpot: InneractiveAdSpot? = null
    private var interstitialListener: Ad.AdInterstitialListener? = null
    private var timer = Timer()
    private var interstitialTimerTask: TimerTask? = null
    /**
     * TimerTask runs on the Timer's own thread. The timeout is posted through this handler so the
     * listener runs on the thread that created the instance.
     */
    private val mainHandler = Handler()

    /**
     * Cancels and forgets the pending timeout, then purge drops cancelled tasks from the timer
     * queue. With no task pending, only purge has any effect.
     */
    private fun cancelInterstitialTimer() {
        interstitialTimerTask?.cancel()
        interstitialTimerTask = null
        timer.purge()
    }

    // Reports a timeout to the interstitial listener if no result arrives within 10 seconds.
    private fun startInterstitialTimer() {
        // Cancelling first keeps at most one timeout pending. Each retry tier restarts the
        // 10-second window, so tiers 1 to 4 can each run for up to 10 seconds.
        cancelInterstitialTimer()
        interstitialTimerTask = object : TimerTask() {
            override fun run() {
                MadLogger.log("ADS_LIME", "timerTask")
                mainHandler.post {
                    interstitialListener?.onTimeOut()
                    // Clearing the listener after onTimeOut means a later success or failure
                    // callback finds null and reports nothing. The caller therefore hears a single
                    // outcome.
                    interstitialListener = null
                }
            }
        }
        timer.schedule(interstitialTimerTask, 10000)
    }

    override fun destroy() {
        try {
            // The listener is cleared before the timer stops, so a timeout already posted to the
            // handler finds null.
            interstitialListener = null
            cancelInterstitialTimer()
            timer.cancel()
            interstitialSpot?.destroy()
            interstitialSpot = null
            bannerSpot?.destroy()
            bannerSpot = null
            pauseBannerSpot?.destroy()
            pauseBannerSpot = null
            buttonSpot?.destroy()
            buttonSpot = null
        } catch (throwable: Throwable) {
            MadLogger.log(throwable)
        }
    }

    override fun init(isPortrait: Boolean) {
        MadLogger.log("ADS_LIME", "init inner")
        InneractiveAdManager.initialize(context, "")
        // Runs on every init call, and isPortrait is not used.
        InneractiveAdManager.setGdprConsent(true)
    }

    override fun isPlayerBannerReady(): Boolean {
        // True only after the latest pause-banner request has filled. It is false while loading,
        // after a failure, or before any load.
        return pauseBannerSpot?.isReady == true
    }

    // On failure the request is retried with the next tier, up to tier 4.
    override fun loadAndShowBanner(container: ViewGroup?, tier: Int) {
        // Destroying first leaves only one live banner spot across retries and fresh calls.
        bannerSpot?.destroy()
        bannerSpot = InneractiveAdSpotManager.get().createSpot()
        val unitController = InneractiveAdViewUnitController()
        bannerSpot?.addUnitController(unitController)
        val adRequest = InneractiveAdRequest("")
        bannerSpot?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(fetchedItem: InneractiveAdSpot?) {
                MadLogger.log("ADS_LIME", "banner loaded tier : $tier")
                // If the spot is not ready, binding is skipped and no retry follows.
                if (fetchedItem != null && fetchedItem.isReady) {
                    unitController.bindView(container)
                    MadLogger.log("ADS_LIME", "banner shown : $tier")
                }
            }

            override fun onInneractiveFailedAdRequest(
                adSpot: InneractiveAdSpot?,
                errorCode: InneractiveErrorCode?
            ) {
                MadLogger.log("ADS_LIME", "banner failed: tier : $tier")
                // Starting at tier 1, failures trigger tiers 2, 3 and 4. A failure at tier 4 ends
                // without any callback, since this method takes no listener.
                if (tier < 4) {
                    loadAndShowBanner(container, tier + 1)
                }
            }

        })
        bannerSpot?.requestAd(adRequest)
    }

    override fun loadButtonAd(listener: Ad.AdLoadListener?, tier: Int) {
        if (buttonSpot != null) {
            buttonSpot?.destroy()
        }
        buttonSpot = InneractiveAdSpotManager.get().createSpot()
        val unitController = InneractiveFullscreenUnitController()
        buttonSpot?.addUnitController(unitController)
        MadLogger.log("ADS_LIME", "try to load ButtonAd : " + "")
        val adRequest = InneractiveAdRequest("")
        buttonSpot?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveFailedAdRequest(
                adSpot: InneractiveAdSpot?,
                errorCode: InneractiveErrorCode?
            ) {
                MadLogger.log("ADS_LIME", "button failed tier : $tier")
                // Button retries stop at tier 2. From tier 1 one retry runs, and a failure at tier
                // 2 calls onFail.
                if (tier < 2) {
                    loadButtonAd(listener, tier + 1)
                } else listener?.onFail()
            }

            override fun onInneractiveSuccessfulAdRequest(fetchedItem: InneractiveAdSpot?) {
                MadLogger.log("ADS_LIME", "button loaded tier : $tier")
                // onLoad fires without checking isReady, and showButtonAd checks isReady again
                // before showing.
                listener?.onLoad()
            }
        })
        buttonSpot?.requestAd(adRequest)
    }

    override fun loadPauseBanner(tier: Int) {
        pauseBannerSpot?.destroy()
        pauseBannerSpot = InneractiveAdSpotManager.get().createSpot()

        val unitController = InneractiveAdViewUnitController()
        pauseBannerSpot?.addUnitController(unitController)
        val adRequest = InneractiveAdRequest("")
        pauseBannerSpot?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            // Nothing is shown here. The banner waits for showPlayerPauseBanner, and
            // isPlayerBannerReady reports its state.
            override fun onInneractiveSuccessfulAdRequest(fetchedItem: InneractiveAdSpot?) {
                MadLogger.log("ADS_LIME", "player banner loaded tier : $tier")
            }

            override fun onInneractiveFailedAdRequest(
                adSpot: InneractiveAdSpot?,
                errorCode: InneractiveErrorCode?
            ) {
                MadLogger.log("ADS_LIME", "player banner failed tier : $tier")
                if (tier < 4) {
                    loadPauseBanner(tier + 1)
                }
            }

        })
        pauseBannerSpot?.requestAd(adRequest)
    }

    override fun loadPlayerInterstitial(
        listener: Ad.AdInterstitialListener?,
        autoShow: Boolean,
        tier: Int
    ) {
        interstitialSpot?.destroy()
        // Kept on the instance so the timer, the request callbacks and the dismiss callback all
        // reach the same listener; retries pass on the current one, so a listener that a timeout
        // cleared stays cleared.
        interstitialListener = listener
        interstitialSpot = InneractiveAdSpotManager.get().createSpot()

        val unitController = InneractiveFullscreenUnitController()
        interstitialSpot?.addUnitController(unitController)

        val adRequest = InneractiveAdRequest("")
        interstitialSpot?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(fetchedItem: InneractiveAdSpot?) {
                MadLogger.log("ADS_LIME", "player interstitial loaded tier : $tier")
                // Stopping the timer here keeps a timeout from firing after onLoad has already
                // been reported.
                cancelInterstitialTimer()
                // A null listener means the timeout already fired or none was passed. In that case
                // the ad is neither reported nor auto-shown.
                if (interstitialListener != null) {
                    interstitialListener?.onLoad()
                    if (autoShow) showPlayerInterstitialAd()
                }
            }

            override fun onInneractiveFailedAdRequest(
                adSpot: InneractiveAdSpot?,
                errorCode: InneractiveErrorCode?
            ) {
                MadLogger.log("ADS_LIME", "player interstitial failed tier : $tier")
                if (tier < 4) {
                    loadPlayerInterstitial(interstitialListener, autoShow, tier + 1)
                } else {
                    // At tier 4 the timer is stopped before onFail, so the caller does not also
                    // receive onTimeOut.
                    cancelInterstitialTimer()
                    interstitialListener?.onFail()
                }
            }
        })
        // The timer starts before requestAd, so a callback that arrives at once still finds a task
        // to cancel.
        startInterstitialTimer()
        interstitialSpot?.requestAd(adRequest)
    }

    override fun showButtonAd(): Boolean {
        if (buttonSpot?.isReady == true) {
            // The cast matches the InneractiveFullscreenUnitController that loadButtonAd added to
            // this spot.
            val controller: InneractiveFullscreenUnitController =
                buttonSpot!!.selectedUnitController as InneractiveFullscreenUnitController
            controller.show(context)
            MadLogger.log("ADS_LIME", "button shown")
            return true
        }
        return false
    }

    override fun showPlayerInterstitialAd(): Boolean {
        if (interstitialSpot?.isReady == true) {
            val controller: InneractiveFullscreenUnitController =
                interstitialSpot!!.selectedUnitController as InneractiveFullscreenUnitController
            // The events listener is set on each show. Dismiss reads the field at that moment, so
            // it reaches whatever listener is stored then, which a later load may have replaced.
            controller.setEventsListener(object : AdInterstitialCommonListener() {
                override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                    interstitialListener?.onDismissed()
                }


            })
            controller.show(context)
            MadLogger.log("ADS_LIME", "PlayerInterstitial shown")
            return true
        }
        return false
    }

    /**
     * Left empty, so refreshing does nothing for this class.
     */
    override fun refreshPlayPauseBanner(isPortrait: Boolean) {}

    override fun showPlayerPauseBanner(bannerContainer: ViewGroup?): Boolean {
        if (pauseBannerSpot?.isReady == true) {
            // The cast matches the InneractiveAdViewUnitController added in loadPauseBanner.
            val unitController = pauseBannerSpot!!.selectedUnitController as InneractiveAdViewUnitController
            unitController.bindView(bannerContainer)
            MadLogger.log("ADS_LIME", "player Banner shown")
            // A ready spot with a null container still calls bindView, but the method reports
            // false in that case.
            return bannerContainer != null
        }
        return false
    }

}
