/*
 * Computes a cell's height from its width and applies a style's text transforms.
 */
package com.allalin.articlelibrary.data.room.models

import android.os.Parcelable
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import kotlinx.android.parcel.Parcelize
import java.util.Locale

/**
 * How a cell (and an item's title in the table of contents) is drawn. Texts are templates
 * filled from the item's text library ({{title}}); a transform is "uppercase", "lowercase" or
 * "capitalize".
 */
@Parcelize
@Entity(tableName = "item_styles")
data class TWXItemStyle(
    @PrimaryKey override var id: String
    , var projectId: String?
    , var cellHeightRatio: Float
    , var backgroundColor: String?
    , var showCoverImage: Boolean
    , var textPosition: String?
    , var titleText: String?
    , var titleTextTransform: String?
    , var titleColor: String?
    , var titleFontId: String?
    , var titleFontSize: Float
    , var descriptionText: String?
    , var descriptionColor: String?
    , var descriptionFontId: String?
    , var descriptionFontSize: Float
    , var priceColor: String?
    , @Embedded(prefix = "toc_") var tocStyle: TWXTocStyle?
) : TWXIStyle, Parcelable {

    /**
     * A positive ratio scales the width, e.g. width 300 with ratio 0.5 gives 150; a ratio of 0 or
     * below returns the width, giving a square cell.
     */
    override fun cellHeight(width: Float): Float = if (cellHeightRatio > 0) width * cellHeightRatio else width

    fun transformString(text: String?, transform: String): String {
        // Null text becomes an empty string, so every branch returns a non-null value.
        val value = text ?: ""
        // The transform name matches in any case, while the text is changed in the device's
        // locale; capitalize uppercases the first letter of each space-separated word, so "the big
        // dog" gives "The Big Dog", and any other name leaves the text as it is.
        return when (transform.lowercase(Locale.ROOT)) {
            "uppercase" -> value.uppercase(Locale.getDefault())
            "lowercase" -> value.lowercase(Locale.getDefault())
            "capitalize" -> value.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }
            else -> value
        }
    }
}
