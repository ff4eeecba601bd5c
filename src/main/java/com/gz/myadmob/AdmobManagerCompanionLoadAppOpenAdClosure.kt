/*
 * Load callback for an app open ad. On success it stores the ad in AdmobManager, clears the
 * loading flag and attaches full-screen callbacks through setCallBackAppOpenAd. On failure it
 * clears the stored ad and the flag, then schedules another load.
 */
package com.gz.myadmob

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AdmobManagerCompanionLoadAppOpenAdClosure(
    private val activity: Activity,
    private val adUnitID: String,
    private val callBack: AdmobManager.OnAdCallBack,
    private val retryInterval: Long,
    private val retryCount: Int) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        Log.d(AdmobManager._TAG,"AppOpen Ad was loaded.")
        AdmobManager._appOpenAd = ad
        AdmobManager._IsAppOpenAdLoading = false
        AdmobManager.setCallBackAppOpenAd(ad, activity, adUnitID, callBack)

    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d(AdmobManager._TAG, loadAdError.message)
        AdmobManager._appOpenAd = null
        AdmobManager._IsAppOpenAdLoading = false

        // Retry after the interval with one attempt fewer
        Handler(Looper.getMainLooper()).postDelayed({
            AdmobManager.loadAppOpenAd(
                activity,
                adUnitID,
                callBack,
                retryCount - 1,
                retryInterval
            )
        }, retryInterval)
    }
}
