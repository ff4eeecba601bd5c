/*
 * Full-screen callbacks for a rewarded ad that forward clicks and dismissals to the OnAdCallBack.
 * On dismissal it also clears AdmobManager._rewardedAd and asks AdmobManager to clear WebView
 * cookies.
 */
package com.gz.myadmob

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.android.gms.ads.FullScreenContentCallback

class AdmobManagerCompanionSetCallBacksClosure(
    private val callback: AdmobManager.OnAdCallBack,
    private val context: Context,) : FullScreenContentCallback(){

    override fun onAdClicked() {
        // Called when a click is recorded for an ad.
        Log.d(AdmobManager._TAG, "Ad was clicked.")
        callback.onAdClick()
    }

    override fun onAdDismissedFullScreenContent() {
        Log.d(AdmobManager._TAG, "Ad dismissed fullscreen content.")
        // onDismissed runs before the stored ad is cleared, so the callback can still read
        // AdmobManager._rewardedAd.
        callback.onDismissed()
        AdmobManager._rewardedAd = null

        try {
            // The cast throws if context is not an Activity; that and any cookie error are caught
            // and only logged.
            AdmobManager.clearAllWebViewCookies(context as Activity)
        } catch (e: Exception) {
            Log.d(AdmobManager._TAG, "Error clearing cookies: ")
        }
    }

    override fun onAdImpression() {
        // Called when an impression is recorded for an ad.
        Log.d(AdmobManager._TAG, "Ad recorded an impression.")
    }

    override fun onAdShowedFullScreenContent() {
        Log.d(AdmobManager._TAG, "Ad showed fullscreen content.")
    }
}
