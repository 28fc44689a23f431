package com.allalin.articlelibrary.ui.detail.article.util

import android.net.Uri

import java.io.File

object TWXFile {

    /**
     * Maps a webresource:// url to the file url of the matching file in the WebResources folder.
     * Other urls are returned unchanged.
     */
    @JvmStatic
    fun getWebviewUrl(url: String, rootFolder: File?): String {
        var uri = Uri.parse(url)
        var returnUrl: String = url

        if (uri.scheme != null && uri.scheme.equals("webresource", ignoreCase = true)) {
            val array = url.split(Regex("://"), 0)
            if (array.size > 1) {
                val path = TWXFileLocator.getPathForUrl("WebResources/${array[1]}", rootFolder)

                uri = Uri.fromFile(path)
                returnUrl = "${uri.scheme}://${path!!.absolutePath}"
            }
        }

        return returnUrl
    }

}
