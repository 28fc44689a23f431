/*
 * Reacts to a link check: a URL closes the activity, while anything else shows the
 * unsupported-link view.
 */
package com.allalin.articlelibrary.ui.activities

import android.net.Uri

import com.allalin.articlelibrary.ui.TWXUrlNavigator

class StartLoadingUrlCallback internal constructor(private val activity: TWXProjectActivity) : TWXUrlNavigator.UrlCallback {
    override fun isUrl(): Unit? {
        activity.finish()
        return null
    }

    override fun isNotUrl(uri: Uri?) {
        // A null uri is passed as the text "null", because Kotlin's toString on a nullable value
        // returns that string.
        TWXUrlNavigator.showUnsupportedLinkView(activity.context, uri.toString(), UnsupportedLinkCallback(this))
    }
}
