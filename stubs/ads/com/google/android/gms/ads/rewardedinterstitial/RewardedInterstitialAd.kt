// Stand-in for Google Mobile Ads' rewarded interstitial ad (see ../Ads.kt): the reward is given when the ad is closed.
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RewardItem

abstract class RewardedInterstitialAdLoadCallback : AdLoadCallback<RewardedInterstitialAd>()

class RewardedInterstitialAd : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        present(activity, "Rewarded interstitial ad") { listener.onUserEarnedReward(RewardItem(1, "reward")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) =
            loadAd(adUnitId, callback) { RewardedInterstitialAd() }
    }
}
