/*
 * Re-reads the screen's project and collection by their current ids in executeQuery. onResult then
 * swaps in whichever came back and tells the screen the reload is done.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * After a reload brought a new configuration: the screen takes the stored project and collection
 * again and redraws.
 */
internal class FullReloadResponseCallback(private val activity: TWXBaseCollectionActivity) : RoomCallback<Pair<TWXProject?, TWXCollection?>> {
    override fun executeQuery(database: TWXDatabase): Pair<TWXProject?, TWXCollection?> =
            Pair(database.projectsDao().getById(activity.project?.id), database.collectionsDao().getById(activity.getCollection()?.id))

    override fun onResult(result: Pair<TWXProject?, TWXCollection?>?) {
        // A missing row leaves the screen's old object in place rather than clearing it.
        result?.first?.let { activity.project = it }
        result?.second?.let { activity.setCollection(it) }
        activity.onFullReloadDone()
    }
}
