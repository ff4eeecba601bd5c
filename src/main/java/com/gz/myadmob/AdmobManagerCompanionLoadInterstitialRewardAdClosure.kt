/*
 * Load callback for a rewarded interstitial ad that keeps AdmobManager's stored ad and loading
 * flag in step with the result and reports that result on the OnAdLoadCallBack. The separate
 * OnAdCallBack is only passed to AdmobManager.setInterstitialCallBacks along with the loaded ad.
 */
package com.gz.myadmob

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

class AdmobManagerCompanionLoadInterstitialRewardAdClosure(
    private val activity: Activity,
    private val adCallback: AdmobManager.OnAdCallBack,
    private val callback: AdmobManager.OnAdLoadCallBack) : RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        Log.d(AdmobManager._TAG,"RewardInterstitial was loaded.")
        AdmobManager._rewardInterstitial = ad
        AdmobManager._IsRewardInterstitialAdLoading = false
        // The ad is stored and the flag cleared before onSuccess runs, so a caller acting on
        // success finds the ad in AdmobManager.
        AdmobManager.setInterstitialCallBacks(ad, activity, adCallback)
        callback.onSuccess()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d(AdmobManager._TAG, "error loading RewardInterstitial ad "+ adError.message+ " cause: "+adError.cause)
        AdmobManager._rewardInterstitial = null
        AdmobManager._IsRewardInterstitialAdLoading = false
        callback.onError(adError.message)
    }
}
