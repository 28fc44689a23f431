package com.allalin.articlelibrary.ui.detail.tasks

import android.app.Activity
import com.allalin.allalin.Allalin
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.detail.article.util.TWXFileLocator
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Callable

/**
 * Downloads a PDF that an item links to into the item's folder (external/pdf/), where
 * TWXPdfUtil finds it the next time, and then opens it.
 */
class TWXDownloadPdfTask(private val activity: Activity?, private val project: TWXProject, private val collection: TWXCollection,
                         private val item: TWXContentItem, private val url: String?, private val pageNumber: Int) : Callable<File> {

    private val destination: File = TWXFileLocator.getDownloadPathForPDF(Allalin.fileBaseName(url), File(item.localFolder(activity)))

    /**
     * Blocks until the file is written; the url counts as running meanwhile.
     */
    override fun call(): File {
        running.add(url!!)
        try {
            val response = TWXHttpKit.getOkHttpClient(activity!!, true, true).build()
                    .newCall(TWXRetrofitBase.getRequest(url, null).build()).execute()
            response.use {
                if (!it.isSuccessful) throw IOException("${it.code()} ${it.message()}: $url")
                destination.parentFile!!.mkdirs()
                // A partial file is removed, so it is never opened as a complete one.
                try {
                    destination.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                } catch (e: IOException) {
                    destination.delete()
                    throw e
                }
            }
            return destination
        } finally {
            running.remove(url)
        }
    }

    fun navigateToPdf() {
        TWXNavigator.navigateToPDFController(destination.absolutePath, project, collection, activity!!, item, destination.name, pageNumber)
    }

    companion object {
        private val running: MutableSet<String> = Collections.synchronizedSet(HashSet())

        @JvmStatic
        fun tasksRunning(url: String): Boolean = running.contains(url)
    }
}
