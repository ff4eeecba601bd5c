/*
 * Checks AdmobManager against the stubbed ads and consent SDKs under Robolectric. Each test
 * records what callbacks receive as short strings in events and compares the whole list, so the
 * order and number of callbacks matter. The stubs answer by posting to the main looper and by
 * showing dialogs, so tests idle the looper, advancing its clock where retries are timed, and
 * press buttons on the latest dialog. AdmobManager's stored ads are static state shared between
 * tests, which is why the app-open tests clear _appOpenAd first.
 */
package com.gz.myadmob

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.provider.Settings
import android.webkit.CookieManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AdmobManagerTest {
    private val adUnit = "ca-app-pub-3940256099942544/5224354917"
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * One object serves as both load and show callback, so loading and showing events land in one
     * list in the order they happen.
     */
    private val callbacks = object : AdmobManager.OnAdLoadCallBack, AdmobManager.OnAdCallBack {
        override fun onSuccess() { events.add("loaded") }
        override fun onError(msg: String) { events.add("error: $msg") }
        override fun onDismissed() { events.add("dismissed") }
        override fun onAdClick() { events.add("click") }
        override fun onAdPaid(value: Float) { events.add("paid $value") }
    }

    /**
     * Runs main-looper tasks due within the given seconds of Robolectric's clock; with 0 it runs
     * only the tasks due now.
     */
    private fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, SECONDS)

    private fun press(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    /**
     * Counts app-open load attempts by the manager's log line, the only way the retries are
     * visible here.
     */
    private fun loads() = ShadowLog.getLogsForTag("AdmobManager").count { it.msg == "AppOpen Ad is Loading" }

    @Test
    fun initAdLibWaitsForTheConsentFormsAnswerEvenADecline() {
        var inits = 0
        AdmobManager.initConsentForm(activity, "TEST-DEVICE-HASH")
        // Lets the posted consent-info update run, which is what shows the form.
        idle()
        AdmobManager.initAdLib(activity, object : AdmobManager.OnAdInitCallBack {
            override fun onInit() { inits++ }
        })
        // Five seconds pass with the form unanswered and onInit not called.
        idle(5)
        assertEquals(0, inits)

        val consents = { PreferenceManager.getDefaultSharedPreferences(activity).getString("IABTCF_PurposeConsents", null) }
        // Declining still counts as an answer: all zeros are stored, one character per purpose,
        // and the ad library then initialises.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("0000000000", consents())
        idle(2)
        assertEquals(1, inits)
        // After init the request configuration's maximum content rating reads MA.
        assertEquals("MA", MobileAds.getRequestConfiguration().maxAdContentRating)
        idle(10)
        // Ten more seconds bring no second onInit, so init reports only once.
        assertEquals(1, inits)

        AdmobManager.initConsentForm(activity, "TEST-DEVICE-HASH")
        idle()
        press(DialogInterface.BUTTON_POSITIVE)
        // Consenting stores all ones.
        assertEquals("1111111111", consents())
    }

    @Test
    fun rewardAdPaysClicksAndClosesThenClearsCookies() {
        AdmobManager.loadRewardAd(activity, adUnit, callbacks, callbacks)
        idle()
        assertTrue(AdmobManager.isReady())
        // Set before showing; the test expects it to be gone once the ad has closed.
        CookieManager.getInstance().setCookie("https://example.com", "visited=1")
        AdmobManager.showRewardAd(activity)
        press(DialogInterface.BUTTON_NEUTRAL)
        press(DialogInterface.BUTTON_POSITIVE)
        // The 1500 micros of the stub's paid event reach onAdPaid as 1500.0, so the value is
        // passed on unscaled; paid comes first because it fires on show, before the click and the
        // close.
        assertEquals(listOf("loaded", "paid 1500.0", "click", "dismissed"), events)
        // Once shown and closed, the ad is used up and isReady is false.
        assertFalse(AdmobManager.isReady())
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        // The stub grants a reward of amount 1 on close, and the manager logs it.
        assertTrue(ShadowLog.getLogsForTag("AdmobManager").any { it.msg == "User earned the reward: 1" })
    }

    @Test
    fun blankAdUnitIdGivesTheSdksError() {
        AdmobManager.loadRewardAd(activity, "", callbacks, callbacks)
        idle()
        // The SDK's load-error message is passed to onError unchanged, and nothing is stored.
        assertEquals(listOf("error: Invalid request: the ad unit id is empty."), events)
        assertFalse(AdmobManager.isReady())
    }

    @Test
    fun interstitialRewardAdPaysClicksAndCloses() {
        AdmobManager.loadInterstitialRewardAd(activity, adUnit, callbacks, callbacks)
        idle()
        AdmobManager.showInterstitialRewardAd(activity)
        press(DialogInterface.BUTTON_NEUTRAL)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("loaded", "paid 1500.0", "click", "dismissed"), events)
        // After the close the stored ad is cleared.
        assertNull(AdmobManager._rewardInterstitial)
    }

    @Test
    fun appOpenAdLoadsTheNextAfterClosingOrFailingToShow() {
        // Cleared because the stored ad outlives earlier tests.
        AdmobManager._appOpenAd = null
        AdmobManager.loadAppOpenAd(activity, adUnit, callbacks, 10, 10000)
        idle()
        AdmobManager.showAppOpenAd(activity)
        // Showing takes the ad out of the store at once, before it closes, and on close no
        // "loaded" event follows.
        assertNull(AdmobManager._appOpenAd)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("dismissed"), events)
        // Closing started the next load, which has already completed while the press idled the
        // looper.
        assertNotNull(AdmobManager._appOpenAd)

        // A finishing activity makes the show fail; the manager loads again but reports nothing to
        // the callbacks.
        activity.finish()
        AdmobManager.showAppOpenAd(activity)
        idle()
        assertNotNull(AdmobManager._appOpenAd)
        assertEquals(listOf("dismissed"), events)
        // Three loads: the first, one after the close, one after the failed show.
        assertEquals(3, loads())
    }

    @Test
    fun appOpenAdLoadIsRetriedRetryCountTimes() {
        AdmobManager._appOpenAd = null
        AdmobManager.loadAppOpenAd(activity, "", callbacks, 3, 1000)
        idle(1)
        // A blank id always fails; with 3 and 1000 passed, one second of clock brings the second
        // attempt.
        assertEquals(2, loads())
        idle(10)
        // Ten more seconds bring only the third attempt, so attempts stop at three and no ad is
        // stored.
        assertEquals(3, loads())
        assertNull(AdmobManager._appOpenAd)
    }

    @Test
    fun getADiDGivesTheAdvertisingId() {
        var answer: Pair<String, Boolean>? = null
        AdmobManager.getADiD(activity, object : AdmobManager.OnAdIDCallBack {
            override fun onADid(iD: String, isAdIdFakeForDebugLogging: Boolean) {
                answer = iD to isAdIdFakeForDebugLogging
            }
        })
        // The answer may come from another thread while nothing idles the looper, so the test
        // polls for up to ten seconds of real time.
        val end = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < end) Thread.sleep(10)
        // Expects the advertising id the stub client returns, with isAdIdFakeForDebugLogging
        // false.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).id to false, answer)
    }

    @Test
    fun getAndroidIdGivesTheDevicesAndroidId() {
        val answers = mutableListOf<String>()
        val callback = object : AdmobManager.OnAndroidIdCallback {
            override fun onAndroidIdAvailable(androidId: String) { answers.add(androidId) }
        }
        AdmobManager.getAndroidId(activity, callback)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        AdmobManager.getAndroidId(activity, callback)
        // Each call answers at once: an empty string while no id is set, then the value just set.
        assertEquals(listOf("", "9774d56d682e549c"), answers)
    }

    @Test
    fun inspectorPreferencesAndTest() {
        AdmobManager.test()
        // test() leaves this line in the manager's log, and the log is all that is checked.
        assertTrue(ShadowLog.getLogsForTag("AdmobManager").any { it.msg == "Tested 8." })

        AdmobManager.openInspector(activity)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        press(DialogInterface.BUTTON_POSITIVE)
        // The inspector dialog is closed by its positive button.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        val adPrefs = activity.getSharedPreferences("com.google.android.gms.ads.AdActivity", Context.MODE_PRIVATE)
        adPrefs.edit().putString("key", "value").commit()
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "1").commit()
        // Expects both the ads SDK's AdActivity preferences file and the default preferences,
        // where the consent answer lives, to be emptied.
        AdmobManager.clearDefaultPreferences(activity)
        assertTrue(adPrefs.all.isEmpty())
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).all.isEmpty())
    }
}
