/*
 * Frees disk space after an offline step: each item that mayBeDeleted allows has its disk cache
 * cleared and its diskUsage set to zero, and the row is saved back through the item DAO.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXContentItem

internal class OfflineItemCleanupRunnable(
        private val step: OfflineCompleteStep,
        private val items: List<TWXContentItem?>?,
        private val database: TWXDatabase
) : Runnable {

    override fun run() {
        if (items!!.isNotEmpty()) {
            for (item in items) {
                if (item!!.mayBeDeleted(database)) {
                    item.clearDiskCache(step.activity.context)
                    item.diskUsage = 0
                    database.itemDao()!!.insert(item)
                }
            }
        }
    }
}
