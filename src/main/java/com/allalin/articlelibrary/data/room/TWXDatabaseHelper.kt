/*
 * Manages one shared Room database and per-project full-text search files. getDatabase builds the
 * Room instance lazily and rebuilds it after closeDatabase; the two executeTask overloads run work
 * against it on Needle's "database-thread" background task type. A RoomCallback result is posted
 * back to the main thread, while a RoomExecutor gets no main-thread result. Failures in either are
 * logged on the main thread and passed to the context if it is a RoomExceptionListener. search
 * reads a separate per-project SQLite file directly, and canSearch only checks that this file
 * exists.
 */
package com.allalin.articlelibrary.data.room

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.migration.Migration
import com.allalin.articlelibrary.data.room.migrations.TWXMigration12To16
import com.allalin.articlelibrary.data.room.migrations.TWXMigration16To17
import com.allalin.articlelibrary.data.room.migrations.TWXMigration17To18
import com.allalin.articlelibrary.data.room.migrations.TWXMigration18To19
import com.allalin.articlelibrary.data.room.migrations.TWXMigration19To20
import com.allalin.articlelibrary.data.room.migrations.TWXMigration20To21
import com.allalin.articlelibrary.data.room.migrations.TWXMigration21To22
import com.allalin.articlelibrary.data.room.migrations.TWXMigration22To23
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.io.File
import needle.Needle

object TWXDatabaseHelper {

    /**
     * Cached instance shared by every caller; getDatabase replaces it whenever it is null or
     * closed.
     */
    private var db: TWXDatabase? = null
    const val EXTENSION = ".sqlite"

    @JvmStatic
    fun canSearch(context: Context?, project: TWXProject): Boolean {
        val path = getSearchDBPath(context, project.id)
        return path.exists()
    }

    @JvmStatic
    fun closeDatabase() {
        // Keeps the closed instance in db, so the next getDatabase call sees it is not open and
        // builds a fresh one.
        db?.let {
            if (it.isOpen) {
                it.close()
            }
        }
    }

    @JvmStatic
    fun executeTask(context: Context?, callback: RoomCallback<*>) {
        Needle.onBackgroundThread().withTaskType("database-thread").execute(object : Runnable {
            override fun run() {
                try {
                    // The star-projected callback is cast so its result can be passed to onResult
                    // without knowing the type.
                    @Suppress("UNCHECKED_CAST")
                    val anyCallback = callback as RoomCallback<Any?>
                    val database = getDatabase(context)!!
                    val result = anyCallback.executeQuery(database)
                    // onResult runs in its own main-thread task outside the try, so an exception
                    // it throws is not caught or reported here.
                    Needle.onMainThread().execute(object : Runnable {
                        override fun run() {
                            anyCallback.onResult(result)
                        }
                    })
                }
                catch (e: Exception) {
                    Needle.onMainThread().execute(object : Runnable {
                        override fun run() {
                            TWXLogger.error("ROOM ERROR", e)
                            if (context is RoomExceptionListener) context.onDatabaseError(e)
                        }
                    })
                }
            }
        })
    }

    @JvmStatic
    fun executeTask(context: Context?, callback: RoomExecutor) {
        val classes = Thread.currentThread().stackTrace
        for (clazz : StackTraceElement in classes) {
            val name = clazz.className
            if (name.contains("com.allalin.articlelibrary.") && !name.contains(TWXDatabaseHelper::class.java.simpleName)) {
                break
            }
        }

        Needle.onBackgroundThread().withTaskType("database-thread").execute(object : Runnable {
            override fun run() {
                try {
                    // The executor gets the database on the background thread and must post any UI
                    // work itself.
                    callback.execute(getDatabase(context))
                }
                catch (e: Exception) {
                    Needle.onMainThread().execute(object : Runnable {
                        override fun run() {
                            TWXLogger.error("ROOM ERROR", e)
                            if (context is RoomExceptionListener) context.onDatabaseError(e)
                        }
                    })
                }
            }
        })
    }

    @JvmStatic
    fun getDatabase(context: Context?): TWXDatabase? {
        // A null context only fails here, through context!!, when a new instance has to be built.
        return db.let {
            if (it == null || !it.isOpen) {
                val builder = Room.databaseBuilder(context!!, TWXDatabase::class.java, getDatabasePath(context))
                builder.addMigrations(*getMigrations())
                // Release builds wipe and recreate the database when no migration path exists.
                // Debug builds keep the data, so Room throws instead.
                if (!TWXDebugKit.isDebugMode()) {
                    builder.fallbackToDestructiveMigration()
                }
                db = builder.build()
            }
            db
        }
    }

    @JvmStatic
    fun getDatabasePath(context: Context?): String {
        // The file name depends on debug mode and reviewer mode, so the four combinations keep
        // separate databases.
        return if (TWXDebugKit.isDebugMode()) {
            if (TWXReaderSettings.isReviewerMode()) {
                "${TWXFileKit.databasePath(context!!)}debug.reviewer$EXTENSION"
            }
            else {
                "${TWXFileKit.databasePath(context!!)}debug.${TWXReaderSettings.applicationId()}$EXTENSION"
            }

        }
        else {
            // The application id and the package text are joined with no separator. For an id "x"
            // this gives "release.xcom.allalin.articlelibrary.sqlite".
            if (TWXReaderSettings.isReviewerMode()) {
                "${TWXFileKit.databasePath(context!!)}release.reviewer" +
                        "com.allalin.articlelibrary$EXTENSION"
            }
            else {
                "${TWXFileKit.databasePath(context!!)}release.${TWXReaderSettings.applicationId()}" +
                        "com.allalin.articlelibrary$EXTENSION"
            }
        }
    }

    @JvmStatic
    fun getMigrations(): Array<Migration> {
        // Room chains these by their version numbers. A 12 to 23 upgrade runs all eight in
        // sequence.
        return arrayOf(
            TWXMigration12To16(),
            TWXMigration16To17(),
            TWXMigration17To18(),
            TWXMigration18To19(),
            TWXMigration19To20(),
            TWXMigration20To21(),
            TWXMigration21To22(),
            TWXMigration22To23())
    }

    @JvmStatic
    fun getSearchDBPath(context: Context?, projectId: String): File {
        // One file per project id. For example, id "p1" in a release build gives
        // "release.search.p1.sqlite" under the database directory.
        val path = if (TWXDebugKit.isDebugMode()) {
            "${TWXFileKit.databasePath(context!!)}debug.search.$projectId${EXTENSION}"
        }
        else {
            "${TWXFileKit.databasePath(context!!)}release.search.$projectId${EXTENSION}"
        }

        return File(path)
    }

    @JvmStatic
    fun search(context: Context?, query: String, project: TWXProject): ArrayList<String> {
        val array = ArrayList<String>()
        var database: SQLiteDatabase? = null
        var cursor: Cursor? = null

        try {

            database = SQLiteDatabase.openDatabase(getSearchDBPath(context, project.id).path, null, SQLiteDatabase.OPEN_READWRITE)
            // The trailing "*" makes MATCH a prefix search, so "alp" matches "alpine". DISTINCT
            // removes repeated item ids, and at most 100 are returned.
            cursor = database.rawQuery("SELECT DISTINCT ContentItemUUID\nFROM search_index \nWHERE search_index MATCH ?\nLIMIT 100",
                    arrayOf("$query*"))

            // Each row is read from the first row through moveToNext until the rows run out. An
            // empty result adds nothing.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                array.add(cursor.getString(cursor.getColumnIndex("ContentItemUUID")))
                while (cursor.moveToNext()) {
                    array.add(cursor.getString(cursor.getColumnIndex("ContentItemUUID")))
                }
            }

            cursor.close()
            database.close()

        }
        catch (e: Exception){
            TWXLogger.error(e)
            cursor?.close()
            database?.close()
        }

        return array
    }
}
