// Stand-in for Google Mobile Ads' app open ad (see ../Ads.kt).
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class AppOpenAd : FullScreenAd() {
    fun show(activity: Activity) = present(activity, "App open ad") {}

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        const val APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2

        /**
         * Ignores orientation, which the SDK uses when requesting the ad.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) =
            loadAd(adUnitId, callback) { AppOpenAd() }
    }
}
