// Stand-in for Fyber's InneractiveUnitController (SDK not served).
package com.fyber.inneractive.sdk.external;

public interface InneractiveUnitController {
    class AdDisplayError extends Exception {}
}
