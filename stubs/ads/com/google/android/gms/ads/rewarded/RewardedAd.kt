// Stand-in for Google Mobile Ads' rewarded ad (see ../Ads.kt): the reward is given when the ad is closed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RewardItem

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        present(activity, "Rewarded ad") { listener.onUserEarnedReward(RewardItem(1, "reward")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            loadAd(adUnitId, callback) { RewardedAd() }
    }
}
