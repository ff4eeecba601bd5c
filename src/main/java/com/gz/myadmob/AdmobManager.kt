package com.gz.myadmob

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdmobManager {

	/**
	 * Receives a single notification once the mobile ads SDK has finished initializing.
	 */
	interface OnAdInitCallBack {
		fun onInit()
	}

	interface OnAdLoadCallBack {
		fun onSuccess()
		fun onError(msg: String)
	}

	interface OnAdCallBack {
		fun onDismissed()
		fun onAdClick()
		/**
		 * Receives the raw valueMicros of each paid event converted to Float, so a paid amount of
		 * 1.5 currency units arrives as 1500000.0.
		 */
		fun onAdPaid(value: Float)
	}

	interface OnAndroidIdCallback {
		fun onAndroidIdAvailable(androidId: String)
	}
	interface OnAdIDCallBack {
		fun onADid(id: String, isAdIdFakeForDebugLogging : Boolean)
	}

	companion object {
		internal var _TAG = "AdmobManager"
		/**
		 * Assigned only inside initConsentForm; before the first assignment any access throws,
		 * which that method catches around its reset call.
		 */
		private lateinit var consentInformation: com.google.android.ump.ConsentInformation

		/**
		 * Each ad slot is paired with a loading flag; a load starts only when the slot is empty
		 * and its flag is false.
		 */
		var _rewardedAd: RewardedAd? = null
		var _IsRewardAdLoading = false
		var _rewardInterstitial: RewardedInterstitialAd? = null
		var _IsRewardInterstitialAdLoading = false
		var _appOpenAd: AppOpenAd? = null
		var _IsAppOpenAdLoading = false
		private var _InInit = false


		/**
		 * Reports only on the rewarded ad slot, not the interstitial or app open slots.
		 */
		fun isReady(): Boolean {
			return _rewardedAd != null
		}
		@JvmStatic
		fun test() {
			Log.d(_TAG, "Tested 8.")
		}


		@JvmStatic
		fun initAdLib(activity: Activity, callback: OnAdInitCallBack) {
			// Nothing in this class clears _InInit, so once initialization has started every later
			// call returns here.
			if (_InInit) {
				return
			}
			// Retries every 2000 ms on the main looper, with no limit, until consent data is
			// present or the consent SDK allows ad requests.
			if (!isConsentInfoAvailable(activity)) {
				// Wait 2 seconds and attempt again
				Handler(Looper.getMainLooper()).postDelayed({
					initAdLib(activity, callback)
				}, 2000) // Wait for 2000 milliseconds (2 seconds)
				return
			}
			// Set before the SDK call so that a second call made while initialization is in
			// progress is ignored.
			_InInit = true
			Log.d(_TAG, "-------------- initAdLib --------------  ")
			activity.runOnUiThread{
				MobileAds.initialize(activity) {
					Log.d(_TAG, "Ad initialized.")
					// The request configuration is applied after the SDK reports ready and before
					// the caller is notified.
					setRequestConfig()
					callback.onInit()
				}
			}
		}


		@JvmStatic
		fun getADiD(activity:Activity, callback:OnAdIDCallBack) {
			// Runs on GlobalScope, so the work is not cancelled when the activity finishes.
			GlobalScope.launch(block = AdmobManagerCompanionGetADiDClosure(activity, callback))
		}
		@JvmStatic
		private fun setRequestConfig() {
			// Reapplied before every rewarded load so each request carries not child-directed, not
			// under age of consent, and a maximum content rating of MA.
			val configuration = MobileAds.getRequestConfiguration()
				.toBuilder()
				.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
				.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
				.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA)
				.build()

			MobileAds.setRequestConfiguration(configuration)
		}

		@JvmStatic
		fun loadRewardAd(activity: Activity, adID:String, callback: OnAdLoadCallBack, adCallback: OnAdCallBack) {
			activity.runOnUiThread {
				// A call while an ad is already held or still loading does nothing, which prevents
				// duplicate requests for the same slot.
				if ((_rewardedAd == null) && (!_IsRewardAdLoading)) {
					_IsRewardAdLoading = true
					_rewardedAd = null
					setRequestConfig()
					val adRequest = AdRequest.Builder().build()
					// The load result and the two callbacks are passed to a closure object that
					// receives the SDK's load outcome.
					RewardedAd.load(activity, adID, adRequest, AdmobManagerCompanionLoadRewardAdClosure(activity, adCallback, callback))
					Log.d(_TAG, "Reward Ad is Loading.")
				}
			}
		}
		@JvmStatic
		fun loadInterstitialRewardAd(activity: Activity, adID:String, callback: OnAdLoadCallBack, adCallback: OnAdCallBack) {
			activity.runOnUiThread{
				// Same guard as the rewarded slot, using the interstitial slot and its own flag.
				if ((_rewardInterstitial == null) && (!_IsRewardInterstitialAdLoading)) {
					_IsRewardInterstitialAdLoading = true
					_rewardInterstitial = null
					setRequestConfig()
					val adRequest = AdRequest.Builder().build()
					RewardedInterstitialAd.load(activity, adID, adRequest, AdmobManagerCompanionLoadInterstitialRewardAdClosure(activity, adCallback, callback))
					Log.d(_TAG, "RewardInterstitial Ad is Loading.")
				}
			}
		}
		@JvmStatic
		internal fun setCallBacks(ad: RewardedAd,context: Context, callback: OnAdCallBack){
			ad.fullScreenContentCallback = AdmobManagerCompanionSetCallBacksClosure(callback, context)
			// valueMicros is a Long in micros; it is only converted to Float, not scaled, before
			// reaching the callback.
			ad.setOnPaidEventListener { rewardValue ->
				Log.d(_TAG, "Ad value: " + rewardValue.valueMicros)
				callback.onAdPaid( rewardValue.valueMicros.toFloat())
			}
		}

		@JvmStatic
		internal fun setInterstitialCallBacks(ad: RewardedInterstitialAd,context: Context, callback: OnAdCallBack){
			ad.fullScreenContentCallback = AdmobManagerCompanionSetInterstitialCallBacksClosure(callback, context)
			ad.setOnPaidEventListener { rewardValue ->
				Log.d(_TAG, "RewardInterstitialAd value: " + rewardValue.valueMicros)
				callback.onAdPaid( rewardValue.valueMicros.toFloat())
			}
		}

		@JvmStatic
		fun openInspector(activity: Activity){
			MobileAds.openAdInspector(activity) { }
		}

		@JvmStatic
		fun showRewardAd(activity: Activity){
			// The reference is captured before posting to the UI thread, so the ad shown is the
			// one present at call time.
			val ad = _rewardedAd
			if (ad != null) {
				activity.runOnUiThread {
					// The reward amount is only logged; callers learn about the outcome through
					// the callbacks set on the ad.
					ad.show(activity) { rewardItem ->
						val rewardAmount = rewardItem.amount
						Log.d(_TAG, "User earned the reward: $rewardAmount")
					}
				}
			} else {
				Log.d(_TAG, "Ad instance is null.")
			}
		}

		@JvmStatic
		fun showInterstitialRewardAd(activity: Activity){
			// Unlike showRewardAd, the slot is read on the UI thread when the posted block runs.
			activity.runOnUiThread {
				Log.d(_TAG, "Trying to show InterstitialRewardAd.")
				if (_rewardInterstitial != null) {
					_rewardInterstitial!!.show(activity) { rewardItem ->
						val rewardAmount = rewardItem.amount
						Log.d(_TAG, "User earned the RewardInterstitialAd: $rewardAmount")
					}
				} else {
					Log.d(_TAG, "RewardInterstitialAd instance is null.")
				}
			}
		}

		internal suspend fun fetchAdvertisingId(context: Context): String? {
			// Runs the lookup on the IO dispatcher and suspends the caller until it returns,
			// possibly with null.
			return withContext(Dispatchers.IO, AdmobManagerCompanionFetchAdvertisingIdClosure(context))
		}

		@JvmStatic
		fun getAndroidId(activity: Activity, callback: OnAndroidIdCallback) {
			activity.runOnUiThread {
				// A null ANDROID_ID is passed on as an empty string, and the callback always runs
				// on the UI thread.
				callback.onAndroidIdAvailable(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
			}
		}

		@JvmStatic
		fun clearAllWebViewCookies(activity: Activity) {
			activity.runOnUiThread {
				val cookieManager: CookieManager = CookieManager.getInstance()
				cookieManager.removeAllCookies { success ->
					if (success) {
						try {
							cookieManager.flush()
						} catch (e: Exception) {
						}
						Log.d(_TAG, "Cookies cleared")
					} else {
						Log.d(_TAG, "Cookies not cleared")
					}
				}
			}
		}

		@JvmStatic
		fun clearDefaultPreferences(activity:Activity) {
			activity.runOnUiThread {
				val prefs =
					activity.getSharedPreferences("com.google.android.gms.ads.AdActivity", Context.MODE_PRIVATE)
				prefs.edit().clear().apply()
				val defPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
				// Clearing the default preferences also removes IABTCF_PurposeConsents, so
				// isConsentInfoAvailable then depends only on canRequestAds until consent is
				// stored again.
				defPrefs.edit().clear().apply()
			}
		}

		@JvmStatic
		fun loadAppOpenAd(activity: Activity, adUnitID: String, callBack: OnAdCallBack, retryCount: Int, retryInterval: Long) {
			activity.runOnUiThread {
				// A retryCount of 0 disables loading; retryCount and retryInterval go to the load
				// closure unchanged.
				if ((_appOpenAd == null) && (retryCount != 0) && (!_IsAppOpenAdLoading)) {
					Log.d(_TAG, "AppOpen Ad is Loading")
					_IsAppOpenAdLoading = true
					val adRequest = AdRequest.Builder().build()
					AppOpenAd.load(
						activity,
						adUnitID,
						adRequest,
						AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE,
						AdmobManagerCompanionLoadAppOpenAdClosure(activity, adUnitID, callBack, retryInterval, retryCount)
					)
				}
			}
		}

		internal fun setCallBackAppOpenAd(appOpenAd:AppOpenAd, activity: Activity, adUnitID: String, callBack: OnAdCallBack){
			activity.runOnUiThread {
				// The content callback is attached on the UI thread and receives the ad unit ID
				// along with the callback and activity.
				appOpenAd.fullScreenContentCallback = AdmobManagerCompanionSetCallBackAppOpenAdClosure(callBack, activity, adUnitID)
			}
		}
		@JvmStatic
		fun showAppOpenAd(activity: Activity) {
			activity.runOnUiThread {
				_appOpenAd?.show(activity)
				// The slot is cleared even if it was already null, so the next loadAppOpenAd call
				// can start a fresh load.
				_appOpenAd = null
			}
		}



		@JvmStatic
		fun initConsentForm(activity:Activity, testDeviceHashedID:String) {
			activity.runOnUiThread {
				Log.d(_TAG, "initConsentForm")
				try {
					// On the first call the lateinit field is unset, so reset throws and only a
					// warning is logged.
					consentInformation.reset()
					Log.d(_TAG, "consentInformation reset")
				} catch (_: Exception) {
					Log.w(_TAG, "consent reset fail")
				}
				try {
					clearDefaultPreferences(activity)
					Log.d(_TAG, "clearDefaultPreferences")
				} catch (_: Exception) {
					Log.w(_TAG, "clear preferences fail")
				}
				try {
					// Forces EEA debug geography for the given test device so the consent form is
					// shown when testing.
					val debugSettings = ConsentDebugSettings.Builder(activity)
						.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
						.addTestDeviceHashedId(testDeviceHashedID)
						.build()
					val params = ConsentRequestParameters
						.Builder()
						.setTagForUnderAgeOfConsent(false)
						.setConsentDebugSettings(debugSettings)
						.build()
					consentInformation = UserMessagingPlatform.getConsentInformation(activity)
					// The form is loaded only after the consent info update succeeds; on failure
					// the error is only logged.
					consentInformation.requestConsentInfoUpdate(activity, params, { loadConsentForm(activity) }, { err -> Log.w(_TAG, "consent init fail $err") })
				} catch (e: Exception) {
					Log.w(_TAG, "consent init fail $e")
				}
			}
		}
		@JvmStatic
		private fun loadConsentForm(activity:Activity) {
			activity.runOnUiThread {
				// The SDK decides whether a form is needed; the callback gets a non-null error
				// only when loading or showing fails.
				UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadAndShowError ->
					loadAndShowError?.let {
						Log.w(_TAG, "consent show fail $loadAndShowError")
					}
				}
			}
		}

		private fun isConsentInfoAvailable(activity: Activity): Boolean {
			val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
			val purposeConsents = sharedPreferences.getString("IABTCF_PurposeConsents", "") ?: ""
			// Under the IAB TCF string, the first character is purpose 1; for example "1101"
			// yields true and "0111" yields false.
			val hasConsentForPurposeOne = purposeConsents.isNotEmpty() && purposeConsents.first() == '1'
			Log.d(_TAG, "hasConsentForPurposeOne: $hasConsentForPurposeOne")
			// Either stored purpose 1 consent or the consent SDK's canRequestAds is enough to let
			// initAdLib go ahead.
			return hasConsentForPurposeOne || UserMessagingPlatform.getConsentInformation(activity).canRequestAds()
		}
	}
}
