// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), which no
// registry here serves: only the members that com.gz.myadmob calls. The consent form is a dialog, and the
// answer is kept where the real SDK keeps it for the ad SDK: IABTCF_PurposeConsents in the default preferences.
// The user is in the EEA, so ads may be requested once the form is answered, either way.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager

private const val PURPOSE_CONSENTS = "IABTCF_PurposeConsents"

class FormError(val errorCode: Int, val message: String) {
    override fun toString() = "FormError(errorCode=$errorCode, message=$message)"
}

class ConsentDebugSettings private constructor() {
    enum class DebugGeography { DEBUG_GEOGRAPHY_EEA }

    class Builder(context: Context) {
        /**
         * Both settings are ignored here; the SDK uses them to behave as in the EEA and to treat
         * the hashed device as a test device.
         */
        fun setDebugGeography(geography: DebugGeography) = this
        fun addTestDeviceHashedId(hashedId: String) = this
        fun build() = ConsentDebugSettings()
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(tag: Boolean) = this
        fun setConsentDebugSettings(settings: ConsentDebugSettings) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor(private val context: Context) {
    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)

    internal val isAnswered get() = preferences.contains(PURPOSE_CONSENTS)

    fun canRequestAds() = isAnswered

    internal fun answer(consents: String) {
        preferences.edit().putString(PURPOSE_CONSENTS, consents).commit()
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener
    ) {
        // Always succeeds after a post and makes no request, while the SDK contacts its server and
        // can call the failure listener.
        Handler(Looper.getMainLooper()).post { success.onConsentInfoUpdateSuccess() }
    }

    fun reset() {
        preferences.edit().remove(PURPOSE_CONSENTS).commit()
    }
}

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }

    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        val consentInformation = getConsentInformation(activity)
        if (consentInformation.isAnswered) {
            listener.onConsentFormDismissed(null)
            return
        }
        val answer = { consents: String ->
            consentInformation.answer(consents)
            listener.onConsentFormDismissed(null)
        }
        AlertDialog.Builder(activity).setTitle("Consent")
            .setMessage("Do you consent to personalised ads?")
            .setPositiveButton("Consent") { _, _ -> answer("1111111111") }
            .setNegativeButton("Do not consent") { _, _ -> answer("0000000000") }
            .setCancelable(false)
            .show()
    }
}
