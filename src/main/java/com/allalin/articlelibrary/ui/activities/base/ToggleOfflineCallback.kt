/*
 * Turns offline keeping off for one collection. executeQuery clears the flag, then saves the
 * collection and cleans up all its items through runnables that share one OfflineCompleteStep.
 * onResult then mirrors the flag onto the screen and fires the optional callback.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * A collection kept offline goes back online: it is stored so, and its items' files go unless
 * another offline collection keeps them.
 */
internal class ToggleOfflineCallback(
        private val activity: TWXBaseCollectionActivity,
        private val project: TWXProject,
        private val collection: TWXCollection,
        private val contentItem: TWXContentItem?,
        private val callback: TWXCallback?
) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        collection.isOffline = false
        val step = OfflineCompleteStep(activity, collection)
        OfflineCollectionSaveRunnable(step, database).run()
        OfflineItemCleanupRunnable(step, database.itemDao().getAllFromCollectionId(project.id, collection.id), database).run()
        return null
    }

    override fun onResult(result: Any?) {
        // The screen may show another collection than the one toggled, and its object may differ
        // from the one passed in, so only a matching id gets its in-memory flag cleared.
        if (activity.getCollection()?.id == collection.id) {
            activity.getCollection()?.isOffline = false
        }
        activity.invalidateOptionsMenu()
        // With a null callback nothing more happens.
        callback?.callback()
    }
}
