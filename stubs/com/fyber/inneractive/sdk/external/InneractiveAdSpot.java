// Stand-in for Fyber's InneractiveAdSpot (SDK not served): every request is "no fill", never ready.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    private InneractiveUnitController unitController;
    private RequestListener requestListener;

    public void addUnitController(InneractiveUnitController controller) { unitController = controller; }
    public InneractiveUnitController getSelectedUnitController() { return unitController; }
    public void setRequestListener(RequestListener listener) { requestListener = listener; }

    /** The answer reads the listener when it runs, so a spot destroyed meanwhile tells no one. */
    public void requestAd(InneractiveAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (requestListener != null) requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
        });
    }

    public boolean isReady() { return false; }

    public void destroy() {
        requestListener = null;
        unitController = null;
    }
}
