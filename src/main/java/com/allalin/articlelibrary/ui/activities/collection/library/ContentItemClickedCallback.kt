/*
 * executeQuery picks the collection to open. For a "collection-link" item it is the one its
 * targetCollectionId names, looked up in the database; otherwise it is the library screen's own.
 * onResult then hands that collection to TWXNavigator.
 */
package com.allalin.articlelibrary.ui.activities.collection.library

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.ui.TWXNavigator

/**
 * Opens a tapped cell: a collection link's collection, any other item from the library's collection.
 */
internal class ContentItemClickedCallback(private val item: TWXContentItem?, private val activity: TWXLibraryActivity) : RoomCallback<TWXCollection> {

    override fun executeQuery(database: TWXDatabase): TWXCollection? =
            if (item?.contentType == "collection-link") database.collectionsDao().getById(item.targetCollectionId) else activity.getCollection()

    override fun onResult(result: TWXCollection?) {
        // Without a project on the screen, the tap does nothing.
        val project = activity.project ?: return
        if (item?.contentType == "collection-link") {
            // result can be null here, and it is passed on as it is.
            TWXNavigator.navigateToViewControllerForCollection(result, null, project, activity, true, 0)
        } else {
            TWXNavigator.navigateToContentItem(item, result, project, 0, activity)
        }
    }
}
