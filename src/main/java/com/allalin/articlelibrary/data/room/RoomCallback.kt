package com.allalin.articlelibrary.data.room

/**
 * A query that TWXDatabaseHelper.executeTask runs on the database thread; its result reaches
 * onResult on the main thread.
 */
interface RoomCallback<T> {
    fun executeQuery(database: TWXDatabase): T?
    fun onResult(result: T?)
}
