/*
 * Reads total, free and used bytes of the volume that holds the app's external files directory,
 * using StatFs. Any failure, including a missing external directory, counts as 0.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.os.StatFs

object TWXFileSystemKit {

    private fun freeDiskSpace(context: Context): Long {
        var diskSpace: Long = 0
        try {
            val path: String = context.getExternalFilesDir(null)!!.getPath()
            val stat = StatFs(path)
            diskSpace = stat.getAvailableBytes()
            return diskSpace
        } catch (e: Exception) {
        }
        return diskSpace
    }

    @JvmStatic
    fun totalDiskSpace(context: Context): Long {
        var diskSpace: Long = 0
        try {
            val path: String = context.getExternalFilesDir(null)!!.getPath()
            val stat = StatFs(path)
            diskSpace = stat.getTotalBytes()
            return diskSpace
        } catch (e: Exception) {
        }
        return 0
    }

    @JvmStatic
    fun usedDiskSpace(context: Context): Long {
        val total = totalDiskSpace(context)
        val free = freeDiskSpace(context)
        // Used space is total minus the bytes available to the app, for example 64 GB − 20 GB = 44
        // GB. If both reads fail, the result is 0.
        return total - free
    }

}
