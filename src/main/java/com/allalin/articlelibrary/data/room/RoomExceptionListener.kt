/*
 * Receives an exception from a database operation, possibly null.
 */
package com.allalin.articlelibrary.data.room

interface RoomExceptionListener {
    fun onDatabaseError(e: Exception?)
}
