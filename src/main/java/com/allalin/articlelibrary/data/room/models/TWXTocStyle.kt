package com.allalin.articlelibrary.data.room.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The item's line in a table of contents.
 */
@Parcelize
data class TWXTocStyle(
    var tocTitleText: String?
    , var tocTitleTextTransform: String?
) : Parcelable
