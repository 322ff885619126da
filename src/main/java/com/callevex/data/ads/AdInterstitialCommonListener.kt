/*
 * Gives empty implementations of the Inneractive view and fullscreen event listeners. A subclass
 * overrides only the callbacks it needs, and one instance can serve either listener role.
 */
package com.callevex.data.ads

import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveUnitController

open class AdInterstitialCommonListener : InneractiveAdViewEventsListener, InneractiveFullscreenAdEventsListener {
    override fun onAdClicked(adSpot: InneractiveAdSpot?) {}
    override fun onAdDismissed(adSpot: InneractiveAdSpot?) {}
    override fun onAdExpanded(adSpot: InneractiveAdSpot?) {}
    override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {}
    override fun onAdResized(adSpot: InneractiveAdSpot?) {}
    /**
     * Display errors are dropped here; a subclass must override this method to react to them.
     */
    override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {}
    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {}
    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {}
    override fun onAdImpression(adSpot: InneractiveAdSpot?) {}
}
