/*
 * Room entity in the durations table holding a titled, summarised duration linked to a project and
 * a product identifier; Parcelable via Parcelize.
 */
package com.allalin.articlelibrary.data.room.models

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.android.parcel.Parcelize

@Parcelize
@Entity(tableName = "durations")
data class TWXDuration(
    @PrimaryKey var id: String
    , var projectId: String?
    , var title: String?
    , var summary: String?
    , var productIdentifier: String?
) : Parcelable
