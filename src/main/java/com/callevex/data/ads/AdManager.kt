package com.callevex.data.ads

import android.content.Context

/**
 * Creates the ad implementations used by the application
 */
object AdManager {
    /**
     * Both instances are NoAdsStub, so no ads are loaded or shown.
     */
    fun createPrimaryInstance(context: Context): Ad = NoAdsStub(context)

    fun createSecondaryInstance(context: Context): Ad   = NoAdsStub(context)
}
