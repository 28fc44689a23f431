/*
 * Signs a device in against a project's entitlement endpoint. It sends a blocking form POST and
 * reads a token from the JSON reply. Every result is posted to the callback on the main thread
 * through Needle. A token that differs from the project's stored one goes to a SignInTokenWriter,
 * which is run through TWXDatabaseHelper.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.entitlements.TWXEntitlementsUtil
import needle.Needle
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Holds everything one sign-in attempt needs. run blocks on the network, so it must be run off the
 * main thread.
 */
internal class SignInRunnable(
    private val context: Context,
    private val uri: Uri,
    val project: TWXProject,
    private val collection: TWXCollection?,
    val callback: TWXRetroCallback<ResponseBody?>
) : Runnable {

    override fun run() {
        try {
            val map = HashMap<String, String>()
            map["do"] = "signin"
            map["app_id"] = TWXReaderSettings.appIdentifier(context)
            map["udid"] = TWXDeviceKit.getUUID(context)!!
            map["device_model"] = TWXDeviceKit.twxDeviceModel()
            map["app_version"] = TWXReaderSettings.appVersion(context)

            // Query parameters from the URI overwrite the fixed fields with the same key. For
            // example, a "do" parameter replaces "signin".
            for (key in uri.queryParameterNames) {
                val value = uri.getQueryParameter(key)
                if (value != null) {
                    map[key] = value
                }
            }

            // Build request.
            val url = TWXEntitlementsUtil.urlForAction(project, collection, "signin", context)
            val request = TWXHttpKit.getOkHttpClient(context, true, true)
                .build()
                .newCall(TWXRetrofitBase.postRequest(context, url, map, null))

            // Send request.
            val response = request.execute()
            var token: String? = null
            var error: String? = null
            val body = response.body()
            // The whole body is read as a string. A non-JSON body throws here and is reported by
            // the catch block.
            val responseString = body!!.string()
            val json = JSONObject(responseString)
            // A 500 response is parsed like a success, so its JSON can still supply a token or an
            // error.
            if (response.isSuccessful || response.code() == 500) {
                // An empty token counts as missing. If neither a token nor an error is present,
                // the result is "Token is missing".
                if (json.has("token") && !TextUtils.isEmpty(json.getString("token"))) {
                    token = json.getString("token")
                } else if (json.has("error") && !TextUtils.isEmpty(json.getString("error"))) {
                    error = json.getString("error")
                }
            } else {
                // Any other failed status reports immediately. It uses the JSON error if one is
                // present, or else the HTTP status message.
                if (json.has("error")) {
                    error = json.getString("error")
                    TWXLogger.error(error)
                    Needle.onMainThread().execute { callback.onFailure(RuntimeException(error)) }
                } else {
                    error = response.message()
                    TWXLogger.error(error)
                    Needle.onMainThread().execute { callback.onFailure(RuntimeException(response.message())) }
                }
                return
            }

            // Store token in database.
            if (token != null) {
                // The stored token is replaced only when it differs, ignoring case. An unchanged
                // token reports success on the main thread, without writing to the database.
                if (!token.equals(project.entitlementToken, ignoreCase = true)) {
                    // The writer receives this runnable, the new token and the response for the
                    // database step.
                    TWXDatabaseHelper.executeTask(context, SignInTokenWriter(this, token, response))
                } else {
                    // No changes required, just continue.
                    Needle.onMainThread().execute { callback.onResponse(response.code(), response.body()) }
                }
            } else if (error != null) {
                Needle.onMainThread().execute { callback.onFailure(Throwable(error)) }
            } else {
                Needle.onMainThread().execute { callback.onFailure(Throwable("Token is missing")) }
            }
        } catch (e: Exception) {
            // Check if error.
            var exception = e
            try {
                // The exception message is tried as JSON. For a message like {"error":"x"}, "x"
                // becomes the reported text. If parsing fails or there is no error key, the
                // original message is kept.
                val json = JSONObject(e.message!!)
                if (json.has("error")) {
                    val errMsg = json.getString("error")
                    exception = Exception(errMsg)
                }
            } catch (ex: Exception) {
                // Just original.
            }

            val message = exception.message
            TWXLogger.error("Failed to sign in", message)
            Needle.onMainThread().execute { callback.onFailure(RuntimeException(message)) }
        }

    }

}
