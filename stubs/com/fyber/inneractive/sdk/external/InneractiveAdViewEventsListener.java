// Stand-in for Fyber's InneractiveAdViewEventsListener (SDK not served).
package com.fyber.inneractive.sdk.external;

/**
 * No stub here calls these, unlike Fyber's SDK.
 */
public interface InneractiveAdViewEventsListener {
    void onAdImpression(InneractiveAdSpot adSpot);
    void onAdClicked(InneractiveAdSpot adSpot);
    void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot);
    void onAdWillOpenExternalApp(InneractiveAdSpot adSpot);
    void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError error);
    void onAdExpanded(InneractiveAdSpot adSpot);
    void onAdResized(InneractiveAdSpot adSpot);
    void onAdCollapsed(InneractiveAdSpot adSpot);
}
