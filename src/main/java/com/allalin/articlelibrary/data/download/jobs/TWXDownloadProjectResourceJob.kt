/*
 * Downloads a project's resources zip, unpacks it in the cache and moves its fonts, templates and
 * backgrounds folders into place. run blocks until it finishes and reports to the listener:
 * download progress as 0 to 49, then 100 after installing, onNothingChanged on 304, or onError.
 * The project's stored ETag is updated only after a full install.
 */
package com.allalin.articlelibrary.data.download.jobs

import android.content.Context
import com.allalin.allalin.ZipArchive
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.kits.TWXFileKit
import java.io.File

/**
 * Downloads the project's resources, a zip with the folders fonts/, templates/ and backgrounds/,
 * into TWXFileKit's fonts, templates and background images folders. The resources' ETag is kept
 * with the project, so unchanged resources are not downloaded again.
 */
class TWXDownloadProjectResourceJob(private val context: Context, private val listener: IProjectResourcesDownloadListener) : TWXRetrofitBase() {

    /**
     * Volatile, so a thread that polls isRunning sees the value run sets on its own thread.
     */
    @Volatile
    var isRunning = false
        private set

    /**
     * Blocks on the network call, so it must run off the main thread; each outcome reaches the
     * listener once, and finally clears isRunning.
     */
    fun run(projectId: String) {
        isRunning = true
        try {
            // A missing database or API throws here and ends in onError(0, e).
            val database = TWXDatabaseHelper.getDatabase(context)!!
            val project = database.projectsDao().getById(projectId)
            val api = getDistributionApi(context, projectId, true)!!
            // Retrofit omits a null If-None-Match header, so a project with no stored ETag always
            // gets the full zip.
            val response = api.resources(project?.resourceEtag, getBaseValues(context))!!.execute()
            // A 304 means the installed resources are current; the finally block still clears
            // isRunning.
            if (response.code() == 304) {
                listener.onNothingChanged()
                return
            }
            if (!response.isSuccessful) {
                listener.onError(response.code(), RuntimeException(errorMessage(response)))
                return
            }
            val zip = File(TWXFileKit.cachePath(context), "resources_$projectId.zip")
            zip.parentFile?.mkdirs()
            response.body()!!.use { body ->
                TWXResourceStreams.copy(body, zip) { listener.onProgress(it / 2) }
            }
            val unpacked = File(TWXFileKit.cachePath(context), "resources_$projectId")
            // Clears whatever an earlier run left, so only this zip's files get installed.
            TWXFileKit.deleteRecursive(unpacked)
            // Unpacking overwrites, uses no password and reports no progress.
            ZipArchive(zip.path).extractAll(unpacked.path, true, "", null)
            zip.delete()
            install(File(unpacked, "fonts"), TWXFileKit.fontsPath(context))
            install(File(unpacked, "templates"), TWXFileKit.templatesPath(context))
            install(File(unpacked, "backgrounds"), TWXFileKit.backgroundImagesPath(context))
            TWXFileKit.deleteRecursive(unpacked)

            // Saving the ETag only here means a failure at any earlier step keeps the old one, so
            // the next run downloads again.
            if (project != null) {
                project.resourceEtag = response.headers()["ETag"]
                database.projectsDao().insert(project)
            }
            listener.onProgress(100)
        } catch (e: Exception) {
            // Code 0 marks a thrown exception rather than an HTTP status.
            listener.onError(0, e)
        } finally {
            isRunning = false
        }
    }

    /**
     * Moves each top-level entry of folder into destination; a folder the zip lacked gives a null
     * listFiles and moves nothing.
     */
    private fun install(folder: File, destination: String) {
        TWXFileKit.createDirectory(destination)
        folder.listFiles()?.forEach { file ->
            TWXFileKit.moveItemFromPath(file.path, destination + File.separator + file.name)
        }
    }
}
