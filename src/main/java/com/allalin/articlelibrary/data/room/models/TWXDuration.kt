package com.allalin.articlelibrary.data.room.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Equality and hashing come from the data class over all five properties.
 */
@Parcelize
data class TWXDuration(
    var id: String
    , var projectId: String?
    , var title: String?
    , var summary: String?
    , var productIdentifier: String?
) : Parcelable
