/*
 * Stores the collection carried by an OfflineCompleteStep through the collections DAO's insert, on
 * whatever thread runs it.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.TWXDatabase

internal class OfflineCollectionSaveRunnable(private val step: OfflineCompleteStep, private val database: TWXDatabase) : Runnable {
    override fun run() {
        database.collectionsDao()!!.insert(step.collection)
    }
}
