/*
 * Replaces the stored content with the supplied data inside a single Room query. Item styles,
 * collection styles, items and collections are cleared first. Then the project and each list are
 * inserted. The query returns true on success, while any exception is logged and yields false.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger

class ProjectMockDataCallback(private val twxProject: TWXProject,
                              private val twxContentItemList: List<TWXContentItem>,
                              private val twxCollectionList: List<TWXCollection>,
                              private val twxCollectionStyleList: List<TWXCollectionStyle>,
                              private val twxItemStyleList: List<TWXItemStyle>) : RoomCallback<Boolean> {
    /**
     * The project table is not among those cleared, so how an existing project row is treated
     * depends on the DAO's insert.
     */
    override fun executeQuery(database: TWXDatabase): Boolean {
        return try {
            // Delete all old data
            database.itemStyleDao()!!.clearAll()
            database.collectionStyleDao()!!.clearAll()
            database.itemDao()!!.clearAll()
            database.collectionsDao()!!.clearAll()

            // Project
            database.projectsDao()!!.insert(twxProject)

            // Content items
            for (item in twxContentItemList.indices) {
                database.itemDao()!!.insert(twxContentItemList[item])
            }

            // Collections
            for (item in twxCollectionList.indices) {
                database.collectionsDao()!!.insert(twxCollectionList[item])
            }

            // Collection styles
            for (item in twxCollectionStyleList.indices) {
                database.collectionStyleDao()!!.insert(twxCollectionStyleList[item])
            }

            // Item styles
            for (item in twxItemStyleList.indices) {
                database.itemStyleDao()!!.insert(twxItemStyleList[item])
            }

            true
        } catch (e: Exception) {
            TWXLogger.error(e)
            false
        }
    }

    /**
     * The boolean result is dropped here, so success or failure reaches no caller through this
     * callback.
     */
    override fun onResult(result: Boolean?) {}
}
