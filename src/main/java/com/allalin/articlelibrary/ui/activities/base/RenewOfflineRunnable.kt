/*
 * Stores the current collection of the RenewOfflineCallback's activity through the collections
 * DAO's insert, on whatever thread runs it.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.TWXDatabase

internal class RenewOfflineRunnable(private val renew: RenewOfflineCallback, private val database: TWXDatabase) : Runnable {

    override fun run() {
        database.collectionsDao()!!.insert(renew.activity.getCollection())
    }

}
