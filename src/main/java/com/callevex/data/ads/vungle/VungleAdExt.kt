/*
 * Wraps VungleAd so inline banners and the pause banner come from a second Ad instance built by
 * AdManager, while button ads and interstitials keep the Vungle code. Init and destroy reach both
 * instances.
 */
package com.callevex.data.ads.vungle

import android.content.Context
import android.view.ViewGroup
import com.callevex.data.ads.Ad
import com.callevex.data.ads.AdManager

class VungleAdExt(context: Context) : VungleAd(context) {
    private val secondaryAd: Ad = AdManager.createSecondaryInstance(context)
    override fun destroy() {
        super.destroy()
        secondaryAd.destroy()
    }

    override fun init(isPortrait: Boolean) {
        super.init(isPortrait)
        secondaryAd.init(isPortrait)
    }

    /**
     * Readiness follows the secondary instance, because loadPauseBanner is redirected and never
     * fills the superclass's own field.
     */
    override fun isPlayerBannerReady(): Boolean =secondaryAd.isPlayerBannerReady()

    override fun loadAndShowBanner(bannerContainer: ViewGroup?, tier: Int) {
        secondaryAd.loadAndShowBanner(bannerContainer,tier)
    }

    override fun loadPauseBanner(tier: Int) {
        secondaryAd.loadPauseBanner(tier)
    }

    override fun showPlayerPauseBanner(bannerContainer: ViewGroup?): Boolean =secondaryAd.showPlayerPauseBanner(bannerContainer)

}
