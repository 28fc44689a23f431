/*
 * Keeps the app's on-disk cache folders in shape and trims the item repository, either toward a
 * size limit, for one project, or all at once. Both cleanupCache and cleanupProjectDirectory first
 * recreate the cache folder, ensure the repository, fonts and background-image folders exist and
 * clear the image cache via TWXPicassoTools. They then delete repository entries whose name
 * matches no item id in the database, clear each chosen item's disk cache and save it back with
 * diskUsage 0. cleanupCache keeps its worker thread and last finish time in object fields to
 * throttle runs, while fullCleanupCache deletes the database file and every folder synchronously.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.os.Process
import android.webkit.CookieManager

import com.squareup.picasso.TWXPicassoTools
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger

import java.io.File

import kotlin.jvm.JvmStatic

import needle.Needle

object TWXCacheKit {

    /**
     * Worker currently trimming the repository; checked so a second one is not started, and set
     * back to null when it finishes or fails.
     */
    private var cleanUpThread: Thread? = null
    /**
     * Millis when the last trim finished successfully; 0 means none has yet, so the first call
     * always passes the 15-minute check.
     */
    private var lastRun = 0L

    @JvmStatic
    fun cleanupCache(context: Context?, completionCallback: TWXCallback?) {
        // The whole body runs off the caller's thread; an exception during folder setup is
        // swallowed and only resets cleanUpThread.
        Needle.onBackgroundThread().execute {
            try {
                TWXFileKit.recreateDirectory(TWXFileKit.cachePath(context!!))
                val repositoryPath = TWXFileKit.localPath(context)
                TWXFileKit.createDirectory(repositoryPath)
                TWXFileKit.createDirectory(TWXFileKit.fontsPath(context))
                TWXFileKit.createDirectory(TWXFileKit.backgroundImagesPath(context))
                TWXPicassoTools.clearCache()

                val maxSize = TWXReaderSettings.maxCacheSize(context)
                // A one-element array so the worker lambda can decrement the running estimate as
                // items are cleared.
                val cacheSize = longArrayOf(TWXFileKit.fileSize(repositoryPath))

                // When a trim is already running, or the check below skips the run,
                // completionCallback is never called.
                if (cleanUpThread?.isAlive == true) return@execute

                // Run at most every 15 minutes, unless the cache is over its limit
                if (lastRun + 15 * 60 * 1000 < System.currentTimeMillis() || cacheSize[0] >= maxSize) {

                    // Example: limit 100 MB, last run 5 minutes ago, size 120 MB runs anyway; at
                    // 80 MB the call ends here.
                    cleanUpThread = Thread({
                        try {
                            // Lowest priority so the trim competes as little as possible with
                            // other work.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
                            val database = TWXDatabaseHelper.getDatabase(context)

                            // Remove items in cache not in the database
                            val files = TWXFileKit.listContentsOfPath(repositoryPath)
                            if (files.size > 0) {
                                for (directory in files) {
                                    // Each top-level entry name in the repository is looked up as
                                    // an item id; entries with no matching row are deleted.
                                    val match = database!!.itemDao()!!.getById(directory)
                                    if (match == null) {
                                        TWXFileKit.deleteItem(repositoryPath + File.separator + directory)
                                    }
                                }
                            }

                            // Walk the items by last visit and clear those not in offline packages; stop once under cache limit again.
                            database!!.itemDao()!!.itemsByLastVisited!!.use { dbItems ->

                                if (dbItems.count > 0 && cacheSize[0] >= maxSize) {
                                    // The estimate falls by each item's recorded diskUsage, not by
                                    // re-measuring the disk. Example: 120 MB against a 100 MB
                                    // limit, clearing items of 15 and 10 MB leaves 95 and the loop
                                    // stops.
                                    while (dbItems.moveToNext() && cacheSize[0] >= maxSize) {

                                        // Only clear items when they are not in offline packages.
                                        if (dbItems.getInt(dbItems.getColumnIndex("is_collection_offline")) == 0 && dbItems.getInt(
                                                dbItems.getColumnIndex(
                                                        "is_project_offline"
                                                )
                                            ) == 0
                                        ) {
                                            // Reloads the full item by the cursor's id; if the row
                                            // is gone the !! throws and the catch below ends the
                                            // whole trim.
                                            val item =
                                                database.itemDao()!!.getById(dbItems.getString(dbItems.getColumnIndex("id")))!!
                                            item.clearDiskCache(context)
                                            cacheSize[0] -= item.diskUsage
                                            item.diskUsage = 0L
                                            // Writes the item back so its zeroed diskUsage is
                                            // stored.
                                            database.itemDao()!!.insert(item)
                                        }
                                    }
                                }
                            }

                            // Re-measured from disk only for the log line, which is skipped when
                            // the size is 0.
                            val cacheSizeAfterCleaning = TWXFileKit.fileSize(repositoryPath)
                            if (cacheSizeAfterCleaning > 0) {
                                TWXLogger.info("Cache clean: " + TWXFileKit.formattedFileSize(cacheSizeAfterCleaning), context)
                            }
                            // Reached only on success; a failure resets the thread but leaves
                            // lastRun unchanged, so the next call is not held back by the
                            // 15-minute window.
                            cleanUpThread = null
                            lastRun = System.currentTimeMillis()
                            // The callback runs on another background thread, not on the worker or
                            // the caller.
                            Needle.onBackgroundThread().execute { completionCallback?.callback() }

                        } catch (error: Exception) {
                            TWXLogger.error("CACHE CLEANUP FAIL", error)
                            cleanUpThread = null
                        }

                    }, "cache-cleanup-thread")

                    cleanUpThread!!.start()
                }
            } catch (e: Exception) {
                cleanUpThread = null
            }
        }
    }

    @JvmStatic
    fun cleanupProjectDirectory(context: Context?, project: TWXProject, completionCallback: TWXCallback?) {

        // Unlike cleanupCache, the folder work runs on the caller's thread; only the database work
        // and completion go through TWXDatabaseHelper.executeTask.
        TWXLogger.info("Cleaning up the cache..")

        TWXFileKit.recreateDirectory(TWXFileKit.cachePath(context!!))
        val repositoryPath = TWXFileKit.localPath(context)
        TWXFileKit.createDirectory(repositoryPath)
        TWXFileKit.createDirectory(TWXFileKit.fontsPath(context))
        TWXFileKit.createDirectory(TWXFileKit.backgroundImagesPath(context))
        TWXPicassoTools.clearCache()

        TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any> {
            override fun executeQuery(database: TWXDatabase): Any? {

                // Remove items in cache not in the database
                val files = TWXFileKit.listContentsOfPath(repositoryPath)
                if (files.size > 0) {
                    for (directory in files) {
                        val match = database.itemDao()!!.getById(directory)
                        if (match == null) {
                            TWXFileKit.deleteItem(repositoryPath + File.separator + directory)
                        }
                    }
                }

                // Measured after orphan entries are removed, so the logged starting size excludes
                // them.
                val cacheSize = longArrayOf(TWXFileKit.fileSize(repositoryPath))

                TWXLogger.info("Cache size before project cleanup: " + cacheSize[0], context)

                val items = database.itemDao()!!.getAllFromProjectId(project.id)

                // Every item of the project with positive diskUsage is cleared and saved inside
                // one transaction; no size limit applies here.
                database.runInTransaction {
                    for (item in items!!) {
                        if (item!!.diskUsage > 0) {
                            item.clearDiskCache(context)
                            cacheSize[0] -= item.diskUsage
                            item.diskUsage = 0L
                            database.itemDao()!!.insert(item)
                        }
                    }
                }

                val cacheSizeAfterCleaning = TWXFileKit.fileSize(repositoryPath)
                TWXLogger.info("Cache size after project cleanup: $cacheSizeAfterCleaning", context)
                // The result is unused; onResult only forwards completion.
                return null
            }

            override fun onResult(result: Any?) {
                completionCallback?.callback()
            }
        })
    }

    @JvmStatic
    fun fullCleanupCache(context: Context?, callback: TWXCallback?) {
        TWXLogger.info("Full Cleaning up the cache after change settings file")

        // Everything here runs on the caller's thread: the database file goes first, then each
        // folder is deleted and recreated empty.
        File(TWXDatabaseHelper.getDatabasePath(context)).delete()
        val cachePath = TWXFileKit.cachePath(context!!)
        TWXFileKit.deleteRecursive(cachePath)
        TWXFileKit.createDirectory(cachePath)
        val localPath = TWXFileKit.localPath(context)
        TWXFileKit.deleteRecursive(localPath)
        TWXFileKit.createDirectory(localPath)
        val fontsPath = TWXFileKit.fontsPath(context)
        TWXFileKit.deleteRecursive(fontsPath)
        TWXFileKit.createDirectory(fontsPath)
        val backgroundImagesPath = TWXFileKit.backgroundImagesPath(context)
        TWXFileKit.deleteRecursive(backgroundImagesPath)
        TWXFileKit.createDirectory(backgroundImagesPath)
        TWXPicassoTools.clearCache()
        callback?.callback()
    }

    /**
     * Removes all WebView cookies without waiting for a result callback, then flush writes the
     * cookie store to persistent storage.
     */
    fun clearWebCache() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }
}
