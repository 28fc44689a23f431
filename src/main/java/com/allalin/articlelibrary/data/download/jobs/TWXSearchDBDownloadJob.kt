/*
 * Downloads a project's search database into a temporary file and renames it to the path the
 * search reads from. run blocks, reports progress 0 to 99 during the download and 100 after the
 * rename, and sends any failure to onError.
 */
package com.allalin.articlelibrary.data.download.jobs

import android.content.Context
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.SearchCalls
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import java.io.File

/**
 * Downloads the project's search database (an SQLite file with the table search_index) to the
 * place TWXDatabaseHelper.search reads it from.
 */
class TWXSearchDBDownloadJob(private val context: Context, private val listener: IProjectResourcesDownloadListener) {

    @Volatile
    var isRunning = false
        private set

    fun run(projectId: String) {
        isRunning = true
        try {
            // A blocking call, so run must be off the main thread.
            val response = SearchCalls.downloadSearchDb(context, projectId, TWXRetrofitBase.getBaseValues(context))
            if (!response.isSuccessful) {
                listener.onError(response.code(), RuntimeException(TWXRetrofitBase.errorMessage(response)))
                return
            }
            val target = TWXDatabaseHelper.getSearchDBPath(context, projectId)
            target.parentFile?.mkdirs()
            // Writing to a side file means the search never opens a half-written database.
            val temp = File(target.path + ".download")
            response.body()!!.use { body ->
                TWXResourceStreams.copy(body, temp) { listener.onProgress(it) }
            }
            // renameTo returns false on failure; the exception ends in onError(0, e).
            if (!temp.renameTo(target)) {
                throw RuntimeException("Cannot move the search database to ${target.path}")
            }
            listener.onProgress(100)
        } catch (e: Exception) {
            listener.onError(0, e)
        } finally {
            isRunning = false
        }
    }
}
