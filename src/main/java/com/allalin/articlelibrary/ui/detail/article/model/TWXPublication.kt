/*
 * Holds one publication's settings as a Serializable bean of mutable fields with defaults, plus
 * two nested enums.
 */
package com.allalin.articlelibrary.ui.detail.article.model

import com.allalin.articlelibrary.ui.detail.article.util.TWXPublicationUtil

import java.io.Serializable

class TWXPublication: Serializable {
    var id: Int = 0
    var name: String? = null
    var number: String? = null
    var validationError: String? = null
    var isValidPublication: Boolean = false
    var publicationXml: TWXPublicationUtil.XmlTypes? = null
    var isShowStatusBar: Boolean = false
    var bothOrientations: String = "both"
    var isScrubber: Boolean = true
    var isHorizontalOnly: Boolean = false
    var isScrollEnabled: Boolean = true
    var version: String = ""
    var readingStyle: String = "left-to-right"

    override fun toString(): String {
        // Only name, number, scrubber flag and orientation value are joined, and a null name or
        // number prints as "null".
        return "$name $number $isScrubber $bothOrientations"
    }

    enum class Type {
        single,

        magazine,

        enterprise,

        kiosk,

        preview,

        library
    }

    enum class License {
        OK, NO_LICENCE, INVALID_LICENCE
    }
}
