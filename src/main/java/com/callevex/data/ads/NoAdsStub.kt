/*
 * Stands in for a real ad network: every show call and readiness query returns false, and banner
 * calls do nothing.
 */
package com.callevex.data.ads

import android.content.Context
import android.view.ViewGroup

/**
 * Ad implementation that shows no ads; every load request reports a failure.
 */
class NoAdsStub(context: Context) : Ad(context) {
    override fun showPlayerInterstitialAd(): Boolean {
        return false
    }

    override fun showPlayerPauseBanner(bannerContainer: ViewGroup?): Boolean {
        return false
    }
    override fun refreshPlayPauseBanner(isPortrait: Boolean) {}

    override fun loadAndShowBanner(bannerContainer: ViewGroup?, tier: Int) {

    }
    /**
     * Fails synchronously inside the call, so a caller waiting on the listener continues at once.
     * A null listener gets no callback, and show is ignored.
     */
    override fun loadPlayerInterstitial(listener: AdInterstitialListener?, show:Boolean, tier: Int) {
        listener?.onFail()
    }

    override fun loadButtonAd(listener: AdLoadListener?, tier: Int) {
        listener?.onFail()
    }
    /**
     * Banner loads take no listener, so nothing reports that no banner arrived.
     */
    override fun loadPauseBanner(tier: Int){

    }

    override fun isPlayerBannerReady(): Boolean {
        return false
    }

    override fun showButtonAd(): Boolean {
        return false
    }

    override fun destroy() {}
    override fun init(isPortrait: Boolean) {}

}
