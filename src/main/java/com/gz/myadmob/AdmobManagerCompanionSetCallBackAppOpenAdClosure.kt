/*
 * Full-screen callbacks for an app open ad. After the ad is dismissed or fails to show, the stored
 * ad is cleared and a new load starts for the same activity and ad unit.
 */
package com.gz.myadmob

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdmobManagerCompanionSetCallBackAppOpenAdClosure(
    private val callBack: AdmobManager.OnAdCallBack,
    private val activity: Activity,
    private val adUnitID: String)  : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        Log.d(AdmobManager._TAG, "Ad dismissed fullscreen content.")
        AdmobManager._appOpenAd = null

        callBack.onDismissed()
        // Reloads with a retry count of 10 and a 10000 ms retry interval, following the argument
        // order of loadAppOpenAd.
        AdmobManager.loadAppOpenAd(activity, adUnitID,callBack, 10, 10000)
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Called when fullscreen content failed to show.
        Log.d(AdmobManager._TAG, adError.message)
        AdmobManager._appOpenAd = null
        // Unlike dismissal, a failure to show does not call onDismissed before reloading.
        AdmobManager.loadAppOpenAd(activity, adUnitID,callBack, 10, 10000 )
    }

    override fun onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
        Log.d(AdmobManager._TAG, "Ad showed fullscreen content.")
    }
}
