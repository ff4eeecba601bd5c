/*
 * Suspend closure that gets the advertising ID through AdmobManager.fetchAdvertisingId and checks
 * whether the ID is flagged as fake for debug logging. It then reports both results through the
 * OnAdIDCallBack given at construction.
 */
package com.gz.myadmob

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.CoroutineScope

internal class AdmobManagerCompanionGetADiDClosure(
    private val activity: Activity,
    private val callback: AdmobManager.OnAdIDCallBack) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Fetch advertising ID (null on failure)
        val id = AdmobManager.fetchAdvertisingId(activity)
        Log.d(AdmobManager._TAG, "Advertising ID:"+id)
        // Stays false if the debug check throws, so the callback is still reached.
        var isDebugTest = false
        try {
            isDebugTest = AdvertisingIdClient.getIsAdIdFakeForDebugLogging(activity)
            Log.d(AdmobManager._TAG, "IsAdIdFakeForDebugLogging = $isDebugTest")
        }
        catch (e: Exception)
        {
            Log.d(AdmobManager._TAG, "Error getting isAdIdFakeForDebugLogging: ")
        }

        // A null id is passed on as the text "null", since toString is called on a nullable value.
        callback.onADid(id.toString(), isDebugTest)
    }
}
