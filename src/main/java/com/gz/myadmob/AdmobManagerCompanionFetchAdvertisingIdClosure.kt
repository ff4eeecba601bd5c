/*
 * Reads the advertising ID through Google Play services for the context given at construction,
 * logging the info and yielding the ID or null.
 */
package com.gz.myadmob

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.CoroutineScope

internal class AdmobManagerCompanionFetchAdvertisingIdClosure(
    private val context: Context) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            Log.d(AdmobManager._TAG, adInfo.toString())
            adInfo.id
        }
        catch (e: Exception)
        {
            // Every exception is logged and turned into null, so callers never see the throw.
            Log.d(AdmobManager._TAG, "Error getting advertising id: "+e)
            null
        }
    }
}
