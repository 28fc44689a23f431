package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.callbacks.TWXCallback

/**
 * Once the reader closed the notice of a link the app can't follow, the launcher ends as after
 * a link it followed.
 */
internal class UnsupportedLinkCallback(private val callback: StartLoadingUrlCallback) : TWXCallback {
    override fun callback() {
        callback.isUrl()
    }
}
