/*
 * Builds the JSON or string value for each request type. runCallback then reads the page's
 * callback name from the request URI and calls that function in the web view on its UI thread.
 * Null strings become "", so the page always gets defined fields.
 */
package com.allalin.articlelibrary.kits

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import org.json.JSONObject
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Answers a page's tp- requests: the page opens "tp-device-info://?callback=name" (or another
 * tp- scheme) and the app calls name(values) in the page.
 */
object TWXJavaScriptKit {

    @JvmStatic
    fun runGetDeviceInfo(uri: Uri, webView: WebView, uuid: String, version: String?, identifier: String?, token: String?) {
        val info = JSONObject()
                .put("uuid", uuid)
                .put("app_version", version ?: "")
                .put("app_id", identifier ?: "")
                .put("entitlement_token", token ?: "")
                .put("platform", "android")
        runCallback(uri, webView, info.toString())
    }

    @JvmStatic
    fun runGetEntitlementToken(uri: Uri, webView: WebView, token: String?) {
        // quote() produces a JavaScript string literal, e.g. token abc becomes "abc" with quotes
        // and escapes, so the page receives a string.
        runCallback(uri, webView, JSONObject.quote(token ?: ""))
    }

    @JvmStatic
    fun runGetCustomVars(activity: Activity?, uri: Uri, webView: WebView, project: TWXProject) {
        val vars = JSONObject()
                .put("project_id", project.id)
                .put("project_name", project.name ?: "")
                .put("entitlement_token", project.entitlementToken)
                .put("language", Locale.getDefault().language)
        // Without an activity, only the project fields and language are sent.
        if (activity != null) {
            vars.put("uuid", TWXDeviceKit.getUUID(activity) ?: "")
                    .put("app_version", TWXReaderSettings.appVersion(activity))
                    .put("device_type", TWXDeviceKit.twxDeviceType(activity))
        }
        runCallback(uri, webView, vars.toString())
    }

    private fun runCallback(uri: Uri, webView: WebView, argument: String) {
        val callback = uri.getQueryParameter("callback")
        // With no callback name there is nothing to call, so the request is dropped silently.
        if (callback.isNullOrEmpty()) {
            return
        }
        // Posting runs evaluateJavascript on the view's thread, e.g. callback=onInfo runs
        // onInfo({"uuid":...}); in the page.
        webView.post { webView.evaluateJavascript("$callback($argument);", null) }
    }
}
