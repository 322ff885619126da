// Stand-in for Fyber's InneractiveAdViewUnitController (SDK not served): binds nothing.
package com.fyber.inneractive.sdk.external;

import android.view.ViewGroup;

public class InneractiveAdViewUnitController implements InneractiveUnitController {
    public void bindView(ViewGroup container) {}
}
