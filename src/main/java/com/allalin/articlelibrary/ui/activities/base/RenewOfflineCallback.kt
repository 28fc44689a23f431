/*
 * Sets the offline flag on the screen's collection object and lets RenewOfflineRunnable store it
 * with the given database. Then it refreshes the menu and the list.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Stores whether the screen's collection is kept offline, then redraws the screen.
 */
internal class RenewOfflineCallback(val activity: TWXBaseCollectionActivity, private val newOffline: Boolean) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // With no collection on the screen, no flag is set, but the runnable still runs.
        activity.getCollection()?.isOffline = newOffline
        RenewOfflineRunnable(this, database).run()
        return null
    }

    override fun onResult(result: Any?) {
        activity.invalidateOptionsMenu()
        activity.reloadRecyclerView()
    }
}
