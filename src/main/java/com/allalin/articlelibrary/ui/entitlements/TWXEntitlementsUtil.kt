/*
 * Builds the URL that an entitlements page is loaded from, for one action of a project. The
 * project's URL style picks how the action is written into the base URL. Query parameters are then
 * appended one after another, each call taking the URL returned by the previous one: an optional
 * caller parameter, device and app identity, display colors, language, timestamp and, for a
 * collection, its id. The shorter overload forwards to the full one with no extra parameter, and
 * nothing is stored between calls.
 */
package com.allalin.articlelibrary.ui.entitlements

import android.content.Context
import android.text.TextUtils
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.categories.TWXString

object TWXEntitlementsUtil {

    @JvmStatic
    fun urlForAction(project: TWXProject,
                     collection: TWXCollection?,
                     action: String?, paramName: String?, paramValue: String?,
                     context: Context?): String {
        val entitlementsUrl = project.entitlementsUrl
        val style = project.entitlementsUrlStyle
        // An empty or null style counts as query style, so only the exact value "path" selects
        // path style.
        val urlStyle = if (TextUtils.isEmpty(style)) "query" else style

        val navbarBgColor = project.navBarBackgroundColor
        val navBarForegroundColor = project.navBarForegroundColor
        val navBarTintColor = project.navBarTintColor
        val path: String
        if (urlStyle == "path") {
            // Path style adds a slash only when it is missing, so a base of "shop" or "shop/" with
            // action "buy" both give "shop/buy".
            val baseUrl =
                if (entitlementsUrl!!.endsWith("/"))
                    entitlementsUrl
                else
                    "$entitlementsUrl/"
            path = baseUrl + action
        } else {
            // Query style sends the action as the "do" parameter on the unchanged base URL.
            path = TWXString.addQueryParameter(entitlementsUrl!!, "do", action!!)
        }

        var url = path
        // The pair is added only when both name and value are non-empty, so the empty strings from
        // the short overload skip it.
        if (!TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(paramValue)) {
            url = TWXString.addQueryParameter(url, paramName!!, paramValue!!)
        }

        // A NullPointerException here, such as from a null UUID, is logged and ends this block
        // early, so app_id and app_version can be missing while the URL is still built.
        try {
            val uuid = TWXDeviceKit.getUUID(context!!)
            url = TWXString.addQueryParameter(url, "uuid", uuid!!)
            val identifier = TWXReaderSettings.appIdentifier(context)
            url = TWXString.addQueryParameter(url, "app_id", identifier)
            val version = TWXReaderSettings.appVersion(context)
            url = TWXString.addQueryParameter(url, "app_version", version)
        } catch (e: NullPointerException) {
            TWXLogger.error(e)
        }

        url = TWXString.addQueryParameter(url, "deviceModel", TWXDeviceKit.twxDeviceModel())
        url = TWXString.addQueryParameter(url, "color", navbarBgColor!!)
        url = TWXString.addQueryParameter(
            url,
            "twixl_version",
            TWXReaderSettings.twixlVersionAsInt().toString()
        )
        url = TWXString.addQueryParameter(
            url,
            "language",
            TWXTranslationKit.translate(context!!, R.string.app_language)
        )
        url = TWXString.addQueryParameter(
            url,
            "ts",
            TWXDateKit.getUnixTimestamp().toString()
        )
        url = TWXString.addQueryParameter(url, "platform", "android")
        url = TWXString.addQueryParameter(
            url,
            "navBarForegroundColor",
            TWXColorKit.parseCleanColor(navBarForegroundColor!!)
        )
        url = TWXString.addQueryParameter(
            url,
            "navBarBackgroundColor",
            TWXColorKit.parseCleanColor(navbarBgColor)
        )
        url = TWXString.addQueryParameter(
            url,
            "navBarTintColor",
            TWXColorKit.parseCleanColor(navBarTintColor!!)
        )

        // The collection_id parameter is added only for a non-null collection.
        if (collection != null) {
            url = TWXString.addQueryParameter(url, "collection_id", collection.id)
        }

        url = TWXString.addQueryParameter(url, "hide_toolbar", "1")
        return url
    }

    fun urlForAction(
        project: TWXProject,
        collection: TWXCollection?,
        action: String?,
        context: Context?
    ): String {
        return urlForAction(project, collection, action, "", "", context)
    }
}
