// Stand-in for Google Mobile Ads' rewarded ad (see ../Ads.kt).
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.RewardedFullScreenAd

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd : RewardedFullScreenAd("Rewarded ad") {
    companion object {
        /**
         * Makes no request: any non-blank ad unit id loads.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            loadAd(adUnitId, callback) { RewardedAd() }
    }
}
