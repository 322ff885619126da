/*
 * Declares ad loading, showing and lifecycle operations without any SDK types; AdManager returns a
 * NoAdsStub for both of its instances.
 */
package com.callevex.data.ads

import android.content.Context
import android.view.ViewGroup

/**
 * Abstract class which is used to abstract out the implementation of ads
 * in the application
 */
abstract class Ad(protected var context: Context) {

    abstract fun showPlayerInterstitialAd(): Boolean
    abstract fun showPlayerPauseBanner(bannerContainer: ViewGroup?):Boolean
    /**
     * The tier default of 0 is declared here. Kotlin overrides cannot restate defaults, so callers
     * that omit tier always pass 0.
     */
    abstract fun loadPauseBanner(tier: Int=0)
    abstract fun loadPlayerInterstitial(listener: AdInterstitialListener?, show:Boolean, tier: Int=0)
    abstract fun refreshPlayPauseBanner(isPortrait: Boolean)
    abstract fun loadAndShowBanner(bannerContainer: ViewGroup?, tier: Int=0)
    abstract fun loadButtonAd(listener: AdLoadListener?, tier: Int=0)
    abstract fun isPlayerBannerReady(): Boolean
    abstract fun showButtonAd(): Boolean
    abstract fun destroy()
    abstract fun init(isPortrait: Boolean)
    interface AdLoadListener {
        fun onLoad()
        fun onFail()
    }

    /**
     * Extends AdLoadListener, so an interstitial listener also receives onLoad and onFail.
     */
    interface AdInterstitialListener : AdLoadListener{
        fun onTimeOut()
        fun onDismissed()
    }

}
