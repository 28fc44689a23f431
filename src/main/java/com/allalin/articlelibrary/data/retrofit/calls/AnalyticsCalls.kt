/*
 * Sends analytics: analyticsCall passes the events, app id and callback to AnalyticsSubmitRunnable
 * on a Needle background thread and returns at once.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import needle.Needle
import org.json.JSONObject

object AnalyticsCalls : TWXRetrofitBase() {

    /**
     * Submits the collected events off the main thread (AnalyticsSubmitRunnable).
     */
    @JvmStatic
    fun analyticsCall(context: Context?, appId: String?, data: JSONObject, callback: TWXRetroCallback<Any>) {
        // Nothing is sent on the calling thread.
        Needle.onBackgroundThread().execute(AnalyticsSubmitRunnable(appId, context, data, callback))
    }
}
