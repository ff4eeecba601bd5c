// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
// serves: only the members that com.gz.myadmob calls. Ads load on the main thread and show as dialogs.
package com.google.android.gms.ads

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val cause: AdError? = null)

class LoadAdError(code: Int, message: String) : AdError(code, message)

/**
 * Holds only micros here, while the SDK's AdValue also gives a currency code and a precision type.
 */
class AdValue(val valueMicros: Long)

class RewardItem(val amount: Int, val type: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

fun interface OnInitializationCompleteListener {
    /**
     * Called with no argument here; the SDK passes an InitializationStatus.
     */
    fun onInitializationComplete()
}

fun interface OnAdInspectorClosedListener {
    /**
     * Called with no argument here; the SDK passes an AdInspectorError, which is null on a normal
     * close.
     */
    fun onAdInspectorClosed()
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/** What the full-screen ads share: an ad shows as a dialog with "visit" and "close". */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var paidListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    protected fun present(activity: Activity, title: String, onClosed: () -> Unit) {
        if (activity.isFinishing) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(4, "The activity is finishing."))
            return
        }
        val dialog = AlertDialog.Builder(activity).setTitle(title)
            .setNeutralButton("visit", null)
            .setPositiveButton("close", null)
            .setOnDismissListener {
                onClosed()
                fullScreenContentCallback?.onAdDismissedFullScreenContent()
            }
            .show()
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { fullScreenContentCallback?.onAdClicked() }
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        // Pays a fixed 1500 micros on every show, while the SDK reports what the ad is estimated
        // to earn.
        paidListener?.onPaidEvent(AdValue(VALUE_MICROS))
    }

    companion object {
        const val VALUE_MICROS = 1500L

        /** Answers on the main thread, as the SDK does once the ad network has answered. */
        internal fun <T> loadAd(adUnitId: String, callback: AdLoadCallback<T>, ad: () -> T) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(LoadAdError(1, "Invalid request: the ad unit id is empty."))
                } else {
                    // Any non-blank ad unit id loads here without a request; the SDK fetches from
                    // the network and can also fail, for example with no fill.
                    callback.onAdLoaded(ad())
                }
            }
        }
    }
}

/** The two rewarded kinds: the reward is given when the ad is closed. */
abstract class RewardedFullScreenAd(private val title: String) : FullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        present(activity, title) { listener.onUserEarnedReward(RewardItem(1, "reward")) }
}

class RequestConfiguration private constructor(
    val tagForChildDirectedTreatment: Int,
    val tagForUnderAgeOfConsent: Int,
    val maxAdContentRating: String
) {
    fun toBuilder() = Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
        .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
        .setMaxAdContentRating(maxAdContentRating)

    class Builder {
        private var childDirected = -1
        private var underAgeOfConsent = -1
        private var maxRating = ""

        fun setTagForChildDirectedTreatment(tag: Int) = apply { childDirected = tag }
        fun setTagForUnderAgeOfConsent(tag: Int) = apply { underAgeOfConsent = tag }
        fun setMaxAdContentRating(rating: String) = apply { maxRating = rating }
        fun build() = RequestConfiguration(childDirected, underAgeOfConsent, maxRating)
    }

    companion object {
        const val MAX_AD_CONTENT_RATING_MA = "MA"
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0
    }
}

object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }

    @JvmStatic
    fun getRequestConfiguration() = requestConfiguration

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        AlertDialog.Builder(context).setTitle("Ad Inspector")
            .setPositiveButton("close", null)
            .setOnDismissListener { listener.onAdInspectorClosed() }
            .show()
    }
}
