/*
 * Implements the shared Ad contract on top of the AppLovin SDK. Interstitials are fetched as
 * AppLovinAd objects through the SDK's ad service. Each show creates a fresh
 * AppLovinInterstitialAd to render them, while banners are AppLovinAdView instances that load
 * themselves. The player interstitial path shares a listener field, one Timer and one Handler:
 * each load starts a 10 second timeout, and its task posts onTimeOut to the Handler's thread and
 * clears the listener, which also silences a late result. destroy cancels the Timer permanently,
 * so it must be the last call.
 */
package com.callevex.data.ads.aplovin

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.callevex.data.ads.Ad
import com.callevex.util.MadLogger
import java.util.Timer
import java.util.TimerTask

class ApplovinAd(context: Context) : Ad(context) {
    private var playerInterstitialListener: AdInterstitialListener? = null
    /**
     * Holds the most recently fetched ad. It stays set after being shown, so showButtonAd can
     * render the same ad again until the next loadButtonAd.
     */
    private var buttonInterstitialAd: AppLovinAd? = null
    private var playerInterstitialAd: AppLovinAd? = null
    /**
     * Set only from adReceived, so a non-null value always means a loaded banner view.
     */
    var pauseBanner: AppLovinAdView? = null
    private var galleryBanner: AppLovinAdView? = null
    /**
     * The pending timeout, kept so that a load result can cancel it; null when none is pending.
     */
    private var timerTask: TimerTask? = null
    /**
     * The no-argument constructor binds it to the looper of the thread that constructs this
     * object.
     */
    private val handler = Handler()
    /**
     * A single Timer thread serves every timeout; after destroy cancels it, calling schedule
     * throws IllegalStateException.
     */
    private var timer = Timer()

    private fun cancelInterstitialTimer() {
        timerTask?.cancel()
        timerTask = null
        // Cancelled tasks stay queued until they are purged; purging keeps repeated loads from
        // piling them up.
        timer.purge()
    }

    // Reports a timeout to the listener if the interstitial has not loaded within 10 seconds.
    private fun startInterstitialTimer() {
        // Cancels any earlier timeout, so only the newest load can time out.
        cancelInterstitialTimer()
        val task = object : TimerTask() {
            override fun run() {
                MadLogger.log("ADS_LIME", "timerTask")
                // run executes on the Timer thread; the post moves the listener call and the
                // clearing onto the handler's thread.
                handler.post {
                    playerInterstitialListener?.onTimeOut()
                    playerInterstitialListener = null
                }
            }
        }
        timerTask = task
        timer.schedule(task, 10000L)
    }

    override fun init(isPortrait: Boolean) {
        // No SDK setup happens here; AppLovinSdk.getInstance is fetched where ads are loaded or
        // shown.
        MadLogger.log("ADS_LIME", "init applovin")
    }

    override fun isPlayerBannerReady(): Boolean {
        return pauseBanner != null
    }

    override fun showPlayerPauseBanner(bannerContainer: ViewGroup?): Boolean {
        pauseBanner?.let {
            // Clearing the container first also removes the banner from it when it is shown there
            // again.
            bannerContainer?.removeAllViews()
            bannerContainer?.addView(pauseBanner)
        }

        // True only when the banner was added to a container.
        return pauseBanner != null && bannerContainer != null
    }

    override fun loadPauseBanner(tier: Int) {
        // Cleared before loading, so a failed load leaves nothing ready. The previous view is
        // destroyed, since auto-destroy was turned off when it loaded.
        pauseBanner?.destroy()
        pauseBanner = null
        // The view stays in this local until it receives an ad, so a view that never loads is
        // never exposed through pauseBanner.
        val applovinAdView = AppLovinAdView(AppLovinAdSize.BANNER, "", context)
        applovinAdView.id = ViewCompat.generateViewId()
        applovinAdView.setAdLoadListener(object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                pauseBanner = applovinAdView
                // With auto-destroy off, the view survives removal from a container and can be
                // shown again; loadPauseBanner and destroy release it explicitly.
                pauseBanner?.setAutoDestroy(false)
                MadLogger.log("ADS_LIME", "play pause banner loaded success")
            }

            override fun failedToReceiveAd(errorCode: Int) {
                MadLogger.log("ADS_LIME", "play pause banner loaded failed $errorCode")
            }
        })
        applovinAdView.loadNextAd()
    }

    override fun showPlayerInterstitialAd(): Boolean {
        if (playerInterstitialAd != null) {
            // A new renderer is created on every show and bound to the shared SDK instance; the ad
            // itself comes from loadPlayerInterstitial.
            val interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context)
            interstitialAd.setAdDisplayListener(object : AppLovinAdDisplayListener {
                override fun adDisplayed(appLovinAd: AppLovinAd) {

                }

                // Reported through the field, so nothing reaches anyone after a timeout or
                // destroy.
                override fun adHidden(appLovinAd: AppLovinAd) {
                    MadLogger.log("ADS_LIME", "PlayerInterstitialAd onDismissed")
                    playerInterstitialListener?.let {
                        it.onDismissed()
                    }
                }
            })

            MadLogger.log("ADS_LIME", "PlayerInterstitialAd shown")
            // Returns true once the ad is handed to the renderer; whether it actually appears is
            // not checked.
            interstitialAd.showAndRender(playerInterstitialAd)
            return true
        }
        return false
    }

    override fun refreshPlayPauseBanner(isPortrait: Boolean) {
        // Only asks the existing view to lay itself out again; isPortrait has no effect.
        pauseBanner?.let {
            pauseBanner?.requestLayout()
        }
    }

    override fun loadAndShowBanner(bannerContainer: ViewGroup?, tier: Int) {
        // Each call builds a new view and replaces galleryBanner.
        galleryBanner = AppLovinAdView(AppLovinAdSize.BANNER, "", context)
        galleryBanner!!.id = ViewCompat.generateViewId()
        galleryBanner?.let {
            it.setAdLoadListener(object : AppLovinAdLoadListener {
                override fun adReceived(ad: AppLovinAd?) {
                    MadLogger.log("ADS_LIME", "gallery banner loaded success")
                    // The view enters the container only once an ad is received. With a null
                    // container it loads but is never shown.
                    bannerContainer?.let {
                        bannerContainer.removeAllViews()
                        bannerContainer.addView(galleryBanner)
                    }
                    MadLogger.log("ADS_LIME", "player banner shown")
                }

                override fun failedToReceiveAd(errorCode: Int) {
                    MadLogger.log("ADS_LIME", "gallery banner loaded failed $errorCode")
                }
            })
            it.loadNextAd()
        }
    }

    override fun loadButtonAd(loadListener: AdLoadListener?, tier: Int) {
        // Cleared before the request, so showButtonAd returns false until the new ad arrives, and
        // keeps returning false if the request fails.
        buttonInterstitialAd = null

        AppLovinSdk.getInstance(context).adService.loadNextAdForZoneId("", object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                buttonInterstitialAd = ad
                MadLogger.log("ADS_LIME", "ButtonAd loaded")
                loadListener?.let {
                    it.onLoad()
                }
            }

            override fun failedToReceiveAd(errorCode: Int) {
                MadLogger.log("ADS_LIME", "ButtonAd failed $errorCode")
                loadListener?.let {
                    it.onFail()
                }
            }
        })
    }

    override fun showButtonAd(): Boolean {
        if (buttonInterstitialAd != null) {
            val interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context)
            interstitialAd.setAdDisplayListener(object : AppLovinAdDisplayListener {
                override fun adDisplayed(appLovinAd: AppLovinAd) {}

                // Dismissal is only logged; another button ad loads only when loadButtonAd is
                // called again.
                override fun adHidden(appLovinAd: AppLovinAd) {
                    MadLogger.log("ADS_LIME", "ButtonAd onInterstitialDismissed")
                }
            })

            MadLogger.log("ADS_LIME", "ButtonAd shown")
            interstitialAd.showAndRender(buttonInterstitialAd)
            return true
        }
        return false
    }

    override fun loadPlayerInterstitial(listener: AdInterstitialListener?, showOnLoad: Boolean, tier: Int) {
        playerInterstitialListener = listener
        // Cleared so that showPlayerInterstitialAd returns false while this load is pending.
        playerInterstitialAd = null

        AppLovinSdk.getInstance(context).adService.loadNextAdForZoneId("", object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                playerInterstitialAd = ad
                MadLogger.log("ADS_LIME", "PlayerInterstitialAd loaded")
                // Cancelling the timeout first stops it from reporting onTimeOut after onLoad.
                cancelInterstitialTimer()
                playerInterstitialListener?.let {
                    it.onLoad()
                }
                // A timeout clears the listener, so an ad arriving after it is not shown.
                if (showOnLoad && playerInterstitialListener != null) {
                    showPlayerInterstitialAd()
                }
            }

            override fun failedToReceiveAd(errorCode: Int) {
                MadLogger.log("ADS_LIME", "PlayerInterstitialAd failed $errorCode")
                // On failure the timer also stops, so the listener gets onFail instead of a later
                // onTimeOut.
                cancelInterstitialTimer()
                playerInterstitialListener?.let {
                    it.onFail()
                }
            }
        })

        // Starts the 10000 ms timeout. If nothing has arrived by then, the listener gets onTimeOut
        // and is cleared. An ad arriving at, say, 12 s is still stored for
        // showPlayerInterstitialAd, but it is neither reported nor auto-shown.
        startInterstitialTimer()
    }

    override fun destroy() {
        // Cleared first, so callbacks that arrive after destroy are ignored.
        playerInterstitialListener = null
        // The pause banner has auto-destroy turned off, so it is released explicitly here.
        pauseBanner?.destroy()
        cancelInterstitialTimer()
        // Stops the Timer thread for good; any later loadPlayerInterstitial would throw when it
        // schedules its timeout.
        timer.cancel()
    }
}
