/*
 * Measures four storage folders and reports their sizes as readable text: the fonts, content
 * repository and cache folders from TWXFileKit, and the app cache directory. Each getter returns
 * null when its folder is missing. Otherwise it sums the sizes of every file under the folder with
 * getFolderSize and formats the total through readableFileSize. diskUsageInfo joins the non-empty
 * sizes into newline-separated text and passes it to the callback synchronously, while
 * logDiskUsage writes each size to the logger. Both walk every folder tree on the calling thread.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.text.TextUtils
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object TWXDiskUsageKit {

    /**
     * Returns the folder size and name for global folders and calls the completion callback.
     *
     * The size will be described in an human readable format.
     *
     */
    @JvmStatic
    fun diskUsageInfo(context: Context, completionCallback: TWXCallbackCompletion) {
        val fontsSize = getFontSize(context)
        val localSize = getLocalSize(context)
        val cacheSize = getCacheSize(context)
        val picassoSize = getPicassoSize(context)
        var info = ""
        // A null size means the folder is missing, and "0" is what readableFileSize returns for an
        // empty folder, so both are left out; a "Failed" result is still shown.
        if (!TextUtils.isEmpty(fontsSize) && !"0".equals(fontsSize, ignoreCase = true))
            info += "AllalinCustomFonts: $fontsSize\n"
        if (!TextUtils.isEmpty(localSize) && !"0".equals(localSize, ignoreCase = true))
            info += "TwixlContentRepository: $localSize\n"
        if (!TextUtils.isEmpty(cacheSize) && !"0".equals(cacheSize, ignoreCase = true))
            info += "AllalinCache: $cacheSize\n"
        if (!TextUtils.isEmpty(picassoSize) && !"0".equals(picassoSize, ignoreCase = true))
            info += "Image Cache: $picassoSize\n"
        // The trim drops the trailing newline of the last entry, and the callback gets an empty
        // string when no folder has any content.
        completionCallback.complete(info.trim { it <= ' ' })
    }

    /**
     * Logs the detected folder sizes via the Logger
     **/
    @JvmStatic
    fun logDiskUsage(context: Context) {
        val fontsSize = getFontSize(context)
        val localSize = getLocalSize(context)
        val cacheSize = getCacheSize(context)
        val picassoSize = getPicassoSize(context)
        // Unlike diskUsageInfo, this also logs folders whose size is "0"; only missing folders are
        // skipped.
        if (!TextUtils.isEmpty(fontsSize)) TWXLogger.info("AllalinCustomFonts: $fontsSize")
        if (!TextUtils.isEmpty(localSize)) TWXLogger.info("TwixlContentRepository: $localSize")
        if (!TextUtils.isEmpty(cacheSize)) TWXLogger.info("AllalinCache: $cacheSize")
        if (!TextUtils.isEmpty(picassoSize)) TWXLogger.info("Image Cache: $picassoSize")
    }

    private fun getFontSize(context: Context): String? {
        val path = TWXFileKit.fontsPath(context)
        val file = File(path)
        if (file.exists()) {
            return readableFileSize(getFolderSize(file))
        }
        return null
    }

    private fun getCacheSize(context: Context): String? {
        val path = TWXFileKit.cachePath(context)
        val file = File(path)
        if (file.exists()) {
            return readableFileSize(getFolderSize(file))
        }
        return null
    }

    private fun getLocalSize(context: Context): String? {
        val path = TWXFileKit.localPath(context)
        val file = File(path)
        if (file.exists()) {
            return readableFileSize(getFolderSize(file))
        }
        return null
    }

    private fun getPicassoSize(context: Context): String? {
        val path = context.getApplicationContext().cacheDir.absolutePath
        val file = File(path)
        if (file.exists()) {
            return readableFileSize(getFolderSize(file))
        }
        return null
    }

    /**
     * A directory counts as the sum of its children, found by recursion, and a file counts as its
     * length. A directory that listFiles cannot read returns null and counts as 0.
     */
    private fun getFolderSize(f: File): Long {
        var size: Long = 0
        if (f.isDirectory) {
            val flist = f.listFiles()
            if (flist != null && flist.isNotEmpty()) {
                for (file in flist) {
                    size += getFolderSize(file)
                }
            }
        } else {
            size = f.length()
        }
        return size
    }

    /**
     * Format a file size into a human readable string.
     **/
    @JvmStatic
    fun readableFileSize(size: Long): String {
        try {
            // Zero and negative sizes stop here, so the logarithm below is only taken of positive
            // numbers.
            if (size <= 0) return "0"
            val units =
                arrayOf("B", "kB", "MB", "GB", "TB")
            // This is floor(log base 1024 of size), which picks the unit. For example, 1536 gives
            // 3.186 / 3.010 = 1.06, so index 1 and 1536 / 1024 = 1.5, printed as "1.5 kB". Sizes
            // of 1024^5 or more give index 5, which is past the array, so the catch returns
            // "Failed".
            val digitGroups =
                (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
            // With the English locale the grouping separator is always "," and the decimal point
            // ".", whatever the device locale. The pattern keeps at most one decimal, for example
            // "1,023 B" or "2.3 MB".
            val output = NumberFormat.getNumberInstance(Locale.ENGLISH) as DecimalFormat
            output.applyPattern("#,##0.#")
            return output.format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
        } catch (e: Exception) {
            TWXLogger.error(e)
            return "Failed"
        }
    }

}
