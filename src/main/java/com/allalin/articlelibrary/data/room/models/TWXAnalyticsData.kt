package com.allalin.articlelibrary.data.room.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One analytics event waiting to be sent; sessionId marks the rows of a dispatch in progress.
 */
@Entity(tableName = "analytics_data")
class TWXAnalyticsData {
    @PrimaryKey(autoGenerate = true)
    var uid: Long = 0
    var json: String? = null
    var event: String? = null
    var provider: String? = null
    var sessionId: String? = null
}
