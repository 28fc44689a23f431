/*
 * Room entity stored in the collection_styles table that holds one layout style per row: column
 * count, swipe and scrollbar flags, four paddings, two spacings and nullable colour, image and
 * scroll-direction strings. Parcelize makes it Parcelable so it can be passed between Android
 * components, and the hand-written equals and hashCode compare every one of the fifteen
 * properties.
 */
package com.allalin.articlelibrary.data.room.models

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import kotlinx.android.parcel.Parcelize
import java.util.Objects

@Parcelize
@Entity(tableName = "collection_styles")
data class TWXCollectionStyle(
    @PrimaryKey var id: String
    , var projectId: String?
    , var numberOfColumns: Int
    , var allowSwipingInDetailView: Boolean
    , var showScrollbars: Boolean
    , var paddingTop: Float
    , var paddingRight: Float
    , var paddingBottom: Float
    , var paddingLeft: Float
    , var spacingHorizontal: Int
    , var spacingVertical: Int
    , var scrollDirection: String?
    , var backgroundColor: String?
    , var textColor: String?
    , var backgroundImage: String?
) : Parcelable {
    /**
     * Room ignores this constructor and builds rows through the primary one; it sets an empty
     * projectId, zero columns, swiping and scrollbars on, zero paddings and spacings, and null
     * strings.
     */
    @Ignore
    constructor(id: String) : this(
        id, "", 0, true, true, 0f, 0f, 0f, 0f, 0, 0, null, null, null, null
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as TWXCollectionStyle
        // Floats go through compareTo rather than ==, so NaN matches NaN while 0.0f and -0.0f
        // count as different.
        return numberOfColumns == other.numberOfColumns
                && allowSwipingInDetailView == other.allowSwipingInDetailView
                && showScrollbars == other.showScrollbars
                && other.paddingTop.compareTo(paddingTop) == 0
                && other.paddingRight.compareTo(paddingRight) == 0
                && other.paddingBottom.compareTo(paddingBottom) == 0
                && other.paddingLeft.compareTo(paddingLeft) == 0
                && spacingHorizontal == other.spacingHorizontal
                && spacingVertical == other.spacingVertical
                && id == other.id
                && projectId == other.projectId
                && scrollDirection == other.scrollDirection
                && backgroundColor == other.backgroundColor
                && textColor == other.textColor
                && backgroundImage == other.backgroundImage
    }

    override fun hashCode(): Int {
        // Objects.hash boxes each float, and Float.hashCode agrees with compareTo, so two objects
        // that are equal here get the same hash.
        return Objects.hash(
            id, projectId, numberOfColumns, allowSwipingInDetailView, showScrollbars, paddingTop,
            paddingRight, paddingBottom, paddingLeft, spacingHorizontal, spacingVertical, scrollDirection,
            backgroundColor, textColor, backgroundImage
        )
    }
}
