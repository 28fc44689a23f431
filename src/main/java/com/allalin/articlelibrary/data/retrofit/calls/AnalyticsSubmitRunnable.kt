/*
 * Posts an analytics JSON payload to the "analytics-submit" endpoint and reports the result
 * through the callback. The body copies the base values, then adds the payload, the app key and
 * the device UUID. The OkHttp call runs synchronously with execute(), so run() blocks whichever
 * thread calls it.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger

import org.json.JSONObject

internal class AnalyticsSubmitRunnable(
    private val appId: String?,
    private val context: Context?,
    private val data: JSONObject,
    private val callback: TWXRetroCallback<Any>
) : Runnable {
    override fun run() {
        try {
            // If appId or context is null, the !! operators throw a NullPointerException, which
            // the catch block passes to onFailure.
            val url: String = TWXRetrofitBase.getApi(appId!!) + "analytics-submit"
            val body = JSONObject(TWXRetrofitBase.getBaseValues(context))
            body.put("analyticsData", data)
            body.put("appKey", TWXReaderSettings.applicationId())
            body.put("uuid", TWXDeviceKit.getUUID(context!!))
            val response = TWXHttpKit.getOkHttpClient(context, true, true).build()
                .newCall(TWXRetrofitBase.postRequest(context, url, null, body.toString(4))).execute()
            val responseBody = response.body()
            if (response.isSuccessful) {
                // On success only the status code carries information; the object passed with it
                // is an empty placeholder.
                callback.onResponse(response.code(), Any())
            } else if (responseBody != null) {
                // An error body that is not valid JSON makes JSONObject throw, so the catch block
                // reports that failure instead.
                val json = JSONObject(responseBody.string())
                if (json.has("error")) {
                    TWXLogger.error(json.getString("error"))
                    callback.onFailure(Throwable(json.getString("error")))
                } else {
                    TWXLogger.error(response.message())
                    callback.onFailure(Throwable(response.message()))
                }
                responseBody.close()
            }
        } catch (e: Exception) {
            TWXLogger.error("Failed to send analytics", e)
            callback.onFailure(e)
        }
    }

}
