// Stand-in for Google Play services' advertising-id client (play-services-ads-identifier):
// the device's advertising id is a random UUID, made once and kept.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val advertisingId = UUID.randomUUID().toString()

    data class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    /**
     * No main-thread check, unlike the real client, which throws.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context) = Info(advertisingId, false)

    @JvmStatic
    fun getIsAdIdFakeForDebugLogging(context: Context) = false
}
