/*
 * Implements the shared Ad contract on top of the AdMob SDK, holding one native pause ad, one
 * gallery banner and two interstitials at a time. Each load method replaces the stored ad object,
 * and SDK listeners report the result back. The show methods act only on what an earlier load
 * stored. Player interstitial loads share one listener field, one Timer and one Handler: the timer
 * task posts a timeout to the Handler's thread and clears the listener, and this also keeps a late
 * ad from being reported or auto-shown. destroy cancels the Timer for good, so it must be the last
 * call.
 */
package com.callevex.data.ads.admob

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.mad.video.R
import com.callevex.data.ads.Ad
import com.callevex.util.MadLogger
import java.util.Timer
import java.util.TimerTask

class AdmobAd(context: Context) : Ad(context) {
    /**
     * Receives load, fail, timeout and dismiss events for the current player interstitial. Set by
     * loadPlayerInterstitial and cleared by a timeout or by destroy; once it is cleared, those
     * events go nowhere.
     */
    private var playerInterstitialListener: AdInterstitialListener? = null
    private var buttonInterstitialAd: InterstitialAd? = null
    private var playerInterstitialAd: InterstitialAd? = null
    private var pauseNativeAd: UnifiedNativeAd? = null
    private var galleryBanner: AdView? = null
    /**
     * The pending timeout, kept so that a load result can cancel it before it fires; null when no
     * timeout is pending.
     */
    private var timerTask: TimerTask? = null
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this object.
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
        // Cancelling a TimerTask leaves it in the Timer's queue; purge removes cancelled tasks so
        // that repeated loads do not pile them up.
        timer.purge()
    }

    // Reports a timeout to the listener if the interstitial has not loaded within 10 seconds.
    private fun startInterstitialTimer() {
        // Any earlier pending timeout is cancelled first, so only the newest load can time out.
        cancelInterstitialTimer()
        val task = object : TimerTask() {
            override fun run() {
                MadLogger.log("ADS_LIME", "timerTask")
                // run executes on the Timer thread; posting moves both the listener call and the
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
        MadLogger.log("ADS_LIME", "init admob")
        // This is the only place the SDK is initialized; isPortrait has no effect here.
        MobileAds.initialize(context)
    }

    override fun loadPauseBanner(tier: Int) {
        // Cleared first, so isPlayerBannerReady reports false until the new native ad arrives, and
        // stays false if the load fails.
        pauseNativeAd = null
        val builder = AdLoader.Builder(context, "")
        // Only a successful load sets the field; no failure listener is attached here.
        builder.forUnifiedNativeAd { nativeAd ->
            pauseNativeAd = nativeAd
        }
        builder.build().loadAd(AdRequest.Builder().build())
    }

    override fun isPlayerBannerReady(): Boolean {
        return pauseNativeAd != null
    }

    override fun showPlayerPauseBanner(bannerContainer: ViewGroup?): Boolean {
        pauseNativeAd?.let {
            val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(ColorDrawable(Color.TRANSPARENT)).build()
            // Inflated with no root; a non-null container becomes its parent through addView.
            val template = LayoutInflater.from(context).inflate(R.layout.view_native_ad, null)
            bannerContainer?.let {
                it.removeAllViews()
                it.addView(template)
            }
            // The template is filled even when bannerContainer is null, but in that case it is
            // never attached to anything.
            val templateView = template.findViewById<View>(R.id.nativeTemplate) as TemplateView
            templateView.setStyles(styles)
            templateView.setNativeAd(pauseNativeAd)
        }

        // True only when the ad was attached to a container.
        return pauseNativeAd != null && bannerContainer != null
    }

    override fun showPlayerInterstitialAd(): Boolean {
        // Needs both a stored ad and the SDK's isLoaded flag. A fresh InterstitialAd from
        // loadPlayerInterstitial reports false until its load completes.
        if (playerInterstitialAd != null && playerInterstitialAd!!.isLoaded) {
            playerInterstitialAd?.show()
            MadLogger.log("ADS_LIME", "PlayerInterstitialAd shown")
            return true
        }
        return false;
    }

    override fun loadAndShowBanner(bannerContainer: ViewGroup?, tier: Int) {
        // Each call builds a new AdView and replaces galleryBanner; destroy acts only on the
        // latest one.
        galleryBanner = AdView(context)
        galleryBanner!!.setAdSize(AdSize.BANNER)
        galleryBanner!!.adUnitId = ""
        galleryBanner?.let {
            it.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    MadLogger.log("ADS_LIME", "gallery banner loaded success")
                    // The view enters the container only after it loads, replacing whatever was
                    // there. With a null container the banner loads but is never shown.
                    bannerContainer?.let {
                        it.removeAllViews()
                        it.addView(galleryBanner)
                    }
                    MadLogger.log("ADS_LIME", "player banner shown")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    MadLogger.log("ADS_LIME", "gallery banner loaded failed $errorCode")
                }

            }
            it.loadAd(AdRequest.Builder().build())
        }
    }

    override fun loadButtonAd(loadListener: AdLoadListener?, tier: Int) {
        // A new InterstitialAd on every load, so showButtonAd returns false until this one
        // finishes loading.
        buttonInterstitialAd = InterstitialAd(context)
        buttonInterstitialAd?.apply {
            adUnitId = ""
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    MadLogger.log("ADS_LIME", "ButtonAd loaded")
                    loadListener?.let {
                        it.onLoad()
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    MadLogger.log("ADS_LIME", "ButtonAd failed $errorCode")
                    loadListener?.let {
                        it.onFail()
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    MadLogger.log("ADS_LIME", "ButtonAd onInterstitialDismissed")
                    // Closing the ad starts loading the next one with the same listener, so that
                    // listener gets onLoad or onFail again after each show.
                    loadButtonAd(loadListener)
                }
            }

            loadAd(AdRequest.Builder().build())
        }
    }

    override fun showButtonAd(): Boolean {
        if (buttonInterstitialAd != null && buttonInterstitialAd!!.isLoaded) {
            buttonInterstitialAd?.show()
            MadLogger.log("ADS_LIME", "ButtonAd shown")
            return true
        }

        return false
    }

    override fun refreshPlayPauseBanner(isPortrait: Boolean) {

    }

    override fun loadPlayerInterstitial(listener: AdInterstitialListener?, showOnLoad: Boolean, tier: Int) {
        // Kept in a field rather than captured, so a timeout or destroy that clears it also
        // silences this load's callbacks.
        playerInterstitialListener = listener
        playerInterstitialAd = InterstitialAd(context)
        playerInterstitialAd?.apply {
            adUnitId = ""
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    MadLogger.log("ADS_LIME", "PlayerInterstitialAd loaded")
                    // Cancelling the pending timeout first stops it from reporting onTimeOut after
                    // this load has already been reported.
                    cancelInterstitialTimer()
                    playerInterstitialListener?.let {
                        it.onLoad()
                    }
                    // A timeout clears the listener, so an ad arriving after it is not shown.
                    if (showOnLoad && playerInterstitialListener != null) {
                        showPlayerInterstitialAd()
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    MadLogger.log("ADS_LIME", "PlayerInterstitialAd failed $errorCode")
                    // On failure the timer also stops, so the listener gets onFail instead of a
                    // later onTimeOut.
                    cancelInterstitialTimer()
                    playerInterstitialListener?.let {
                        it.onFail()
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    // Reported through the field, so after a timeout or destroy the dismissal
                    // reaches no one.
                    playerInterstitialListener?.let {
                        it.onDismissed()
                    }
                }
            }

            // The timer starts before the request, so the 10000 ms window covers the whole load.
            // If nothing arrives by then, onTimeOut fires and the listener is cleared. An ad that
            // lands at, say, 12 s is stored but is neither reported nor auto-shown; a later
            // explicit showPlayerInterstitialAd can still show it.
            startInterstitialTimer()
            loadAd(AdRequest.Builder().build())

        }
    }

    override fun destroy() {
        // Cleared first, so callbacks that arrive after destroy are ignored.
        playerInterstitialListener = null
        cancelInterstitialTimer()
        // Stops the Timer thread for good; any later loadPlayerInterstitial on this object would
        // throw when it schedules its timeout.
        timer.cancel()
        galleryBanner?.destroy()
    }
}
