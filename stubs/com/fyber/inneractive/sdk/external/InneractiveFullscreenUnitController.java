// Stand-in for Fyber's InneractiveFullscreenUnitController (SDK not served): showing does nothing.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveFullscreenUnitController implements InneractiveUnitController {
    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {}
    public void show(Context context) {}
}
