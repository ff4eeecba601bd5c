// Stand-in for Google Mobile Ads' rewarded interstitial ad (see ../Ads.kt).
package com.google.android.gms.ads.rewardedinterstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.RewardedFullScreenAd

abstract class RewardedInterstitialAdLoadCallback : AdLoadCallback<RewardedInterstitialAd>()

class RewardedInterstitialAd : RewardedFullScreenAd("Rewarded interstitial ad") {
    companion object {
        /**
         * Makes no request: any non-blank ad unit id loads.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) =
            loadAd(adUnitId, callback) { RewardedInterstitialAd() }
    }
}
