/*
 * Plays the plug-in through one session in the order the game would use it, against the ads,
 * consent and Shizuku classes under stubs. One object implements every callback interface that
 * AdmobManager and ShizukuManager take, and each call it gets is stored in received and printed.
 * The steps share one Robolectric activity and run strictly in order: consent, ad-library init,
 * the three full-screen ad kinds, a failing load, the inspector, the two ids, then the Shizuku
 * run. The stubbed SDKs answer through main-looper posts and dialogs, so each step is followed by
 * idling the looper, by pressing a button on the latest dialog, or by waiting in keepRunning on
 * received or on the manager's fields.
 */
package com.gz

import android.app.Activity
import android.content.DialogInterface
import android.provider.Settings
import com.gz.myadmob.AdmobManager
import com.gz.myshizuku.ShizukuManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.ShizukuServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * The game's part, as the Unity game calls this plug-in: every job in turn, with callbacks that print what
 * they receive, as the game's AndroidJavaProxy objects would. Not in the test run: `mvn -q test -Dtest=GameExample`.
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    /**
     * Every callback's line, in arrival order; some waits below read only its last entry, so an
     * unexpected extra callback can end or stall them.
     */
    private val received = mutableListOf<String>()

    private fun say(line: String) {
        received.add(line)
        println("[game] $line")
    }

    /**
     * A single instance is passed wherever a load, show, init or id callback is asked for;
     * onInit() and onInit(message) are overloads from two interfaces.
     */
    private val game = object : AdmobManager.OnAdInitCallBack, AdmobManager.OnAdLoadCallBack, AdmobManager.OnAdCallBack,
        AdmobManager.OnAdIDCallBack, AdmobManager.OnAndroidIdCallback, ShizukuManager.ShizukuCallBack {
        override fun onInit() = say("onInit")
        override fun onSuccess() = say("onSuccess")
        override fun onError(msg: String) = say("onError: $msg")
        override fun onDismissed() = say("onDismissed")
        override fun onAdClick() = say("onAdClick")
        override fun onAdPaid(value: Float) = say("onAdPaid: $value")
        override fun onADid(iD: String, isAdIdFakeForDebugLogging: Boolean) = say("onADid: $iD $isAdIdFakeForDebugLogging")
        override fun onAndroidIdAvailable(androidId: String) = say("onAndroidIdAvailable: $androidId")
        override fun onInit(message: String) = say("onInit: $message")
    }

    /** Keeps the host's main loop going until done, for 30 seconds at most. */
    private fun keepRunning(done: () -> Boolean) {
        // The deadline is real time, not a step count, because the Shizuku commands run as real
        // processes; on timeout it returns quietly and the next step runs anyway.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass runs main-looper tasks due within the next 100 ms of Robolectric's clock,
            // then sleeps 20 ms of real time so work on other threads can proceed.
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun press(button: Int) {
        // Acts on whatever dialog was shown last, so each press must come after the step that
        // opened that dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        say("the player presses \"${dialog.getButton(button).text}\"")
        dialog.getButton(button).performClick()
        // Runs what the click posted, such as dismiss listeners and the callbacks they fire.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun play() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adUnit = "ca-app-pub-3940256099942544/5224354917"

        AdmobManager.test()
        AdmobManager.initConsentForm(activity, "TEST-DEVICE-HASH")
        ShadowLooper.idleMainLooper()
        // Answers the consent form; AdmobManagerTest shows that initAdLib reports onInit only
        // after the form is answered.
        press(DialogInterface.BUTTON_POSITIVE)
        AdmobManager.initAdLib(activity, game)
        keepRunning { "onInit" in received }

        AdmobManager.loadRewardAd(activity, adUnit, game, game)
        keepRunning { AdmobManager.isReady() }
        AdmobManager.showRewardAd(activity)
        ShadowLooper.idleMainLooper()
        // On an ad's dialog the neutral button is "visit", which reports a click, and the positive
        // one is "close", which dismisses the ad and gives the reward.
        press(DialogInterface.BUTTON_NEUTRAL)
        press(DialogInterface.BUTTON_POSITIVE)

        AdmobManager.loadInterstitialRewardAd(activity, adUnit, game, game)
        // No readiness check is used for this kind, so the wait reads the manager's stored ad
        // directly.
        keepRunning { AdmobManager._rewardInterstitial != null }
        AdmobManager.showInterstitialRewardAd(activity)
        press(DialogInterface.BUTTON_POSITIVE)

        // AdmobManagerTest passes the same 3 and 1000 with a failing id and sees three load
        // attempts in all.
        AdmobManager.loadAppOpenAd(activity, adUnit, game, 3, 1000)
        keepRunning { AdmobManager._appOpenAd != null }
        AdmobManager.showAppOpenAd(activity)
        press(DialogInterface.BUTTON_POSITIVE)

        // A blank ad unit id fails in the stubbed SDK, so this wait ends on an onError line.
        AdmobManager.loadRewardAd(activity, "", game, game)
        keepRunning { received.last().startsWith("onError") }

        AdmobManager.openInspector(activity)
        press(DialogInterface.BUTTON_POSITIVE)

        AdmobManager.getADiD(activity, game)
        keepRunning { received.last().startsWith("onADid") }
        // Set before asking: with no ANDROID_ID set, getAndroidId reports an empty string, as
        // AdmobManagerTest shows.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        AdmobManager.getAndroidId(activity, game)
        say("isOwnerUser: ${ShizukuManager.isOwnerUser(activity)}")

        // A fresh folder for the device state (users, current, settings and so on) that the
        // commands run by ShizukuServer write.
        val device = Files.createTempDirectory("device").toFile()
        // init comes before the server starts, so the manager first reports not being connected
        // and connects once the binder arrives.
        ShizukuManager.init(game)
        ShizukuServer(device, allowed = true).start("com.gzentertainment.warofheroes")
        // Waits until the commands have written location_mode into the settings file, the
        // condition ShizukuManagerTest also waits on before checking users and current.
        keepRunning { File(device, "settings").let { it.exists() && "location_mode" in it.readText() } }
        say("the device's users:\n" + File(device, "users").readText())
        say("the current user: " + File(device, "current").readText())
    }
}
