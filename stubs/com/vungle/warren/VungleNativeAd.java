// Stand-in for Vungle's VungleNativeAd (SDK not served).
package com.vungle.warren;

import android.view.View;

public interface VungleNativeAd {
    View renderNativeView();
}
