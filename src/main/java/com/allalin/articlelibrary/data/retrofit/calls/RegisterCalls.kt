/*
 * Sends device registrations to the distribution platform and checks the server's verdict before
 * passing the result on. Each method subclasses TWXCallback inline. Its onResponse succeeds only
 * when a body exists and its result is "ok", in any case. Otherwise it routes the failure through
 * the base onFailure. A push token is stored in preferences only after that check passes.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.TWXDistributionPlatformApi
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Response

/**
 * Register calls.
 */
object RegisterCalls : TWXRetrofitBase() {

    @JvmStatic
    fun register(context: Context?, projectID: String?, token: String, callback: TWXRetroCallback<RegisterModel>?) {
        val packageName = TWXReaderSettings.applicationId()
        // This code is outside any try block, so a null projectID or a null API throws straight to
        // the caller instead of reaching the callback.
        val api: TWXDistributionPlatformApi = getDistributionApi(context, projectID!!, true)!!
        val baseMap = getBaseValues(context)
        api.registerPushToken(baseMap, token, packageName, packageName)?.enqueue(object : TWXRetrofitBase.TWXCallback<RegisterModel>(callback) {

            override fun onResponse(call: Call<RegisterModel>, response: Response<RegisterModel>) {
                // A result of "OK" or "ok" passes. Any other result, or a missing body, is treated
                // as an error even when the HTTP status was successful.
                if (!(response.body() != null && response.body()!!.result.equals("ok", ignoreCase = true))) {
                    // Error.
                    if (response.body() != null) {
                        TWXLogger.error(response.body()!!.error)
                        // If a body is present, its own error text becomes the failure message.
                        super.onFailure(call, RuntimeException(response.body()!!.error))
                    } else {
                        // With no body, such as on an HTTP error, the message comes from
                        // errorMessage(response).
                        super.onFailure(call, RuntimeException(errorMessage(response)))
                    }
                    return
                }

                // Success.
                TWXPreferences.setPushNotificationToken(token, context!!)
                TWXLogger.info("Register succeeded: $token")
                super.onResponse(call, response)
            }
        })
    }

    @JvmStatic
    fun registerTestDevice(context: Context?, project: TWXProject, callback: TWXRetroCallback<RegisterModel>?) {
        val api: TWXDistributionPlatformApi = getDistributionApi(context, project.id, true)!!
        val baseMap = getBaseValues(context)
        // Uses the same "ok" check as register, but stores nothing on success.
        api.registerTestDevice(baseMap, project.id)?.enqueue(object : TWXRetrofitBase.TWXCallback<RegisterModel>(callback) {
            override fun onResponse(call: Call<RegisterModel>, response: Response<RegisterModel>) {
                if (!(response.body() != null && response.body()!!.result.equals("ok", ignoreCase = true))) {
                    // Error.
                    if (response.body() != null) {
                        TWXLogger.error(response.body()!!.error)
                        super.onFailure(call, RuntimeException(response.body()!!.error))
                    } else {
                        super.onFailure(call, RuntimeException(errorMessage(response)))
                    }
                    return
                }

                super.onResponse(call, response)
            }
        })
    }
}
