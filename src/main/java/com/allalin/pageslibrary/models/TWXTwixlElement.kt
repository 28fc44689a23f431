/*
 * Base for laid-out elements: it passes the id and edge coordinates to TWXLayoutData and requires
 * each subclass to report an elevation relative to a parent holder. It also offers a positive-size
 * check and a static web-URL check.
 */
package com.allalin.pageslibrary.models

import com.allalin.pageslibrary.layoutManager.TWXLayoutData
import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL

abstract class TWXTwixlElement : TWXLayoutData, Serializable {

    abstract fun getElevation(parent: TWXMediaHolder?): Int

    /**
     * A null id throws NullPointerException before the TWXLayoutData constructor runs.
     */
    protected constructor(id: String?, top: Double, bottom: Double, left: Double, right: Double, keepOnScreen: Boolean) : super(id!!, top, bottom, left, right, keepOnScreen)

    fun isValidWidthHeight(): Boolean = width > 0 && height > 0

    companion object {

        @JvmStatic
        fun isValidWebUrl(urlAsString: String?): Boolean {
            if (urlAsString == null) {
                return false
            }

            try {
                // This exact placeholder URL counts as invalid, compared ignoring case.
                if (urlAsString.equals("http://\$\$\$/Dialog/Behaviors/GoToView/DefaultURL", ignoreCase = true)) {
                    return false
                }

                val url = URL(urlAsString)
                // Only web protocols need a non-empty host; other protocols are accepted as they are
                if (url.protocol == "http" || url.protocol == "https") {
                    return if (url.host == null) {
                        false
                    } else url.host.length != 0
                }
                return true

            } catch (ignored: MalformedURLException) {
            }

            // Reached only when URL parsing throws, for example for a string with no scheme.
            return false
        }
    }
}
