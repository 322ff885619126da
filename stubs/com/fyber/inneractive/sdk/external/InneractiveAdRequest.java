// Stand-in for Fyber's InneractiveAdRequest (SDK not served).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    public InneractiveAdRequest(String spotId) {}
}
