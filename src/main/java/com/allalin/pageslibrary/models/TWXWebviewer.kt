/*
 * Describes an embedded web view: display flags, a stored URL handed back in decoded form, and an
 * elevation chosen by the type of the holder it sits in. getUrl runs replacer first and then
 * URLDecoder, and falls back to the raw stored string on any exception. Validity depends only on a
 * positive width and height.
 */
package com.allalin.pageslibrary.models

import android.util.Log
import java.io.Serializable
import java.net.URLDecoder

class TWXWebviewer : TWXTwixlElement, Serializable {

    var isTransparent: Boolean = false
    var isUserInteractionAllowed: Boolean = false
    var isOpenLinksInline: Boolean = false
    var isScaleToFit: Boolean = false
    var isShowScrollbars: Boolean = false
    var isShowLoadingIndicator: Boolean = false
    var isFirsttimeloadedcomplete: Boolean = false
    private var url: String? = null


    /**
     * keepOnScreen is passed as true here.
     */
    constructor(id: String?, top: Double, bottom: Double, left: Double, right: Double) : super(id, top, bottom, left, right, true)

    fun setUrl(url: String?) {
        this.url = url
    }

    /**
     * Decodes %XX escapes and turns '+' into spaces, so "a%20b+c" becomes "a b c". If it cannot be
     * decoded (no url, or a '%' not followed by two hex digits), the raw url is returned.
     */
    fun getUrl(): String? {
        return try {
            URLDecoder.decode(replacer(StringBuffer(url)), "utf-8")
        } catch (e: Exception) {
            url
        }

    }

    override fun getElevation(parent: TWXMediaHolder?): Int {

        // The checks run in order and the first matching parent type decides: page 4, state 18,
        // scrollable 10, and anything else, including null, 0.
        return if (parent is TWXPage) {
            4
        } else if (parent is TWXState) {
            18
        } else if (parent is TWXScrollable) {
            10
        } else {
            0
        }

    }

    val isValid: Boolean
        get() = isValidWidthHeight()

    companion object {

        // Every '%' and '+' is hidden before the decode, so the decode sees neither, and the
        // restore puts them back. For "a%20b" the steps give "a<percentage>20b" and then "a%20b"
        // again. A literal "<plus>" or "<percentage>" already in the url comes out as "+" or "%".
        private fun replacer(outBuffer: StringBuffer): String {
            // Shields '%' and '+' with placeholders while decoding, then restores them
            var url = outBuffer.toString()
            try {
                val buffer = StringBuffer()
                for (i in 0 until url.length) {
                    val c = url[i]
                    when (c) {
                        '%' -> {
                            buffer.append("<percentage>")}
                        '+' -> {
                            buffer.append("<plus>")}
                        else -> {
                            buffer.append(c)
                        }
                    }
                }
                url = buffer.toString()

                url = URLDecoder.decode(url, "utf-8")

                url = url.replace(Regex("<percentage>"), "%")
                url = url.replace(Regex("<plus>"), "+")
            } catch (ex: Exception) {
                Log.e(TWXWebviewer::class.java.name, ex.message!!)
            }

            return url
        }
    }
}
