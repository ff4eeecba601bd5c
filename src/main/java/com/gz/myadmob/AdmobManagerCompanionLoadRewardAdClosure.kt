/*
 * Load callback for a rewarded ad, in the same shape as the rewarded interstitial one. It sets or
 * clears AdmobManager._rewardedAd and clears the loading flag on both paths. It then reports
 * success or the error message on the OnAdLoadCallBack.
 */
package com.gz.myadmob

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdmobManagerCompanionLoadRewardAdClosure(
    private val activity: Activity,
    private val adCallback: AdmobManager.OnAdCallBack,
    private val callback: AdmobManager.OnAdLoadCallBack) : RewardedAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedAd) {
        Log.d(AdmobManager._TAG, "RewardAd was loaded.")
        AdmobManager._rewardedAd = ad
        AdmobManager._IsRewardAdLoading = false
        AdmobManager.setCallBacks(ad, activity, adCallback)
        callback.onSuccess()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d(AdmobManager._TAG,"error loading Reward ad "+ adError.message+ " cause: "+adError.cause)
        // Clearing the stored ad on failure means no stale ad from an earlier load remains after a
        // failed reload.
        AdmobManager._rewardedAd = null
        AdmobManager._IsRewardAdLoading = false
        callback.onError(adError.message)
    }
}
