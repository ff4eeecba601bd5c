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
    var isDebugTest = false
        try {
            isDebugTest = AdvertisingIdClient.getIsAdIdFakeForDebugLogging(activity);
            val logAdIdFakeForThisDevice: Boolean = isDebugTest;
            Log.d(AdmobManager._TAG, "IsAdIdFakeForDebugLogging = $logAdIdFakeForThisDevice");
        }
        catch (e: Exception)
        {
            Log.d(AdmobManager._TAG, "Error getting isAdIdFakeForDebugLogging: ")
        }

        val val1 = id.toString()
        val val2 = isDebugTest


        callback.onADid(val1, val2)
    }
}
