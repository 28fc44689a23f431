/*
 * Builds every storage path under the app's internal files directory and provides recursive copy,
 * delete and size helpers, plus small read, write and checksum routines. A second set of "old"
 * paths sits under the external files directory. checkIfMovesToDataAreNeeded reports whether any
 * of those old folders exist. moveEverythingToData then copies each one into its internal
 * counterpart with copyDirectory and removes the source with deleteRecursive. Most helpers take
 * plain path strings and build File objects as needed. Several of them throw NullPointerException
 * through !! when given a null path.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.text.TextUtils
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.allalin.Allalin
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.Objects

object TWXFileKit {

    @JvmStatic
    fun formattedFileSize(bytecount: Long): String {
        return Allalin.formatFileSize(bytecount)
    }

    @JvmStatic
    fun backgroundImagesPath(context: Context): String {
        return cachesPath("AllalinBackgroundImages", context)
    }

    @JvmStatic
    fun cachePath(context: Context): String {
        // Unlike the fonts and content folders, the cache folder name starts with a dot, and
        // moveFolderToData depends on this.
        return cachesPath(".AllalinCache", context)
    }

    /**
     * Every public path helper appends "/subPath" to this root. For example, fontsPath gives
     * filesDir + "/AllalinCustomFonts".
     */
    private fun cachesPath(context: Context): String {
        return context.filesDir.absolutePath
    }

    @JvmStatic
    fun cachesPath(subPath: String, context: Context): String {
        return "${cachesPath(context)}/$subPath"
    }

    @JvmStatic
    fun checkIfMovesToDataAreNeeded(context: Context): Boolean {
        // When the external files directory is unavailable there is no old location to check, so
        // no move is reported as needed.
        val old = oldCachesPath(context) ?: return false
        val oldCustomFontsFolder = oldCachesPath("AllalinCustomFonts", context)
        val oldCustomFontsFolderLegacy = oldCachesPath(".AllalinCustomFonts", context)
        val oldContentLibraryFolder = oldCachesPath("AllalinContentRepository", context)
        val oldContentLibraryFolderLegacy = oldCachesPath(".AllalinContentRepository", context)
        val oldCachesFolder = oldCachesPath("AllalinCache", context)
        val oldCachesFolderLegacy = oldCachesPath(".AllalinCache", context)
        // For each folder both the plain and the dot-prefixed name are checked, and a single
        // existing folder is enough to return true.
        return fileExists(oldCustomFontsFolder)
                || fileExists(oldCustomFontsFolderLegacy)
                || fileExists(oldContentLibraryFolder)
                || fileExists(oldContentLibraryFolderLegacy)
                || fileExists(oldCachesFolder)
                || fileExists(oldCachesFolderLegacy)
    }

    /**
     * Returns the MD5 of the file's bytes as 32 lowercase hex digits. It returns null when the
     * digest or the file cannot be opened, and wraps read errors in a RuntimeException.
     */
    private fun checksum(file: File): String? {
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            TWXLogger.error("Exception while getting Digest", e)
            return null
        }
        val inputStream: InputStream
        try {
            inputStream = FileInputStream(file)
        } catch (e: FileNotFoundException) {
            TWXLogger.error("Exception while getting FileInputStream", e)
            return null
        }
        val buffer = ByteArray(8192)
        try {
            var read = 0
            while (inputStream.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
            val md5sum = digest.digest()
            val bigInt = BigInteger(1, md5sum)
            var output = bigInt.toString(16)
            // BigInteger drops leading zero bytes, so the hex text can be shorter than 32 digits.
            // The %32s format pads it on the left with spaces, which then become '0'. For example,
            // a 31-digit "a3…" becomes "0a3…".
            output = String.format(Locale.ENGLISH, "%32s", output).replace(' ', '0')
            return output
        } catch (e: IOException) {
            throw RuntimeException("Unable to process file for MD5", e)
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
                TWXLogger.error(
                    "Exception on closing MD5 input stream",
                    e
                )
            }
        }
    }

    @Throws(IOException::class)
    @JvmStatic
    fun copy(src: File?, dst: File?) {
        // use closes both streams even when a read or write throws. dst is created or truncated,
        // and its parent directory must already exist.
        FileInputStream(src).use { `in` ->
            FileOutputStream(dst).use { out ->
                // Transfer bytes from in to out
                val buf = ByteArray(1024)
                var len: Int
                while (`in`!!.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun copyDirectory(sourceLocation: File, targetLocation: File) {
        if (sourceLocation.isDirectory) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw IOException("Cannot create dir " + targetLocation.absolutePath)
            }
            val children = sourceLocation.list()
            if (children != null) {
                for (i in children.indices) {
                    copyDirectory(
                        File(sourceLocation, children[i]),
                        File(targetLocation, children[i])
                    )
                }
            }
        } else {

            // make sure the parent directory of the target exists
            val directory = targetLocation.parentFile
            // Copying a single file into a new location needs its parent directory, because
            // FileOutputStream does not create one.
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw IOException("Cannot create dir " + directory.absolutePath)
            }
            val `in` = FileInputStream(sourceLocation)
            val out = FileOutputStream(targetLocation)
            // Transfer bytes from in to out
            val buf = ByteArray(1024)
            var len: Int
            while (`in`.read(buf).also { len = it } > 0) {
                out.write(buf, 0, len)
            }
            `in`.close()
            out.close()
        }
    }

    @JvmStatic
    fun createDirectory(path: String?): Boolean {
        // The result stays true when the path is null or already exists, and the mkdirs result is
        // ignored. So false only means an exception was thrown while creating the directory.
        var result = true
        if (path != null && !fileExists(path)) {
            try {
                val file = File(path)
                file.mkdirs()
            } catch (e: Exception) {
                result = false
            }
        }
        return result
    }

    @JvmStatic
    fun databasePath(context: Context): String {
        return "${cachesPath(context)}/db/"
    }

    @JvmStatic
    fun deleteItem(path: String?): Boolean {
        val file = File(path!!)
        if (!file.exists()) {
            return true
        }
        if (file.isDirectory) {
            // Directory deletion reports true even if some entries could not be removed; only the
            // removal of a plain file reports its real result.
            deleteRecursive(file)
            return true
        }
        return file.delete()
    }

    @JvmStatic
    fun deleteRecursive(fileOrDirectory: File) {
        try {
            if (fileOrDirectory.isDirectory) {
                val children = fileOrDirectory.listFiles()
                if (children != null) {
                    for (child in children) {
                        deleteRecursive(child)
                    }
                }
            }
            fileOrDirectory.delete()
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    @JvmStatic
    fun deleteRecursive(path: String?) {
        if (path != null) {
            deleteRecursive(File(path))
        }
    }

    @JvmStatic
    fun fileExists(path: String?): Boolean {
        if (path != null) {
            val file = File(path)
            return file.exists()
        }
        return false
    }

    @JvmStatic
    fun fileSize(path: String?): Long {
        // A path that does not exist is neither a file nor a directory, so its size is 0.
        val file = File(path!!)
        if (file.isFile) {
            return file.length()
        } else if (file.isDirectory) {
            return getFolderSize(file)
        } else {
            return 0
        }
    }

    @JvmStatic
    fun fontsPath(context: Context): String {
        return cachesPath("AllalinCustomFonts", context)
    }

    @JvmStatic
    fun getExtension(path: String?): String {
        return Allalin.fileExt(path)
    }

    /**
     * Works like the folder walk in TWXDiskUsageKit, but a null File gives 0.
     */
    private fun getFolderSize(f: File?): Long {
        var size: Long = 0
        if (f != null) {
            if (f.isDirectory) {
                val flist = f.listFiles()
                if (flist != null) {
                    for (file in flist) {
                        size += getFolderSize(file)
                    }
                }
            } else {
                size = f.length()
            }
        }
        return size
    }

    @JvmStatic
    fun hasFiles(path: String?): Boolean {
        try {
            // Returns true for an existing regular file or a directory with at least one entry.
            // Any exception, including the one a null path causes through !!, ends in false.
            val pathCurrPath = File(path!!)
            if (pathCurrPath.exists()) {
                if (pathCurrPath.isFile) {
                    return true
                }
                val files = pathCurrPath.listFiles()
                return files != null && files.isNotEmpty()
            }
        } catch (e: Exception) {
        }
        return false
    }

    @JvmStatic
    fun isDirectory(path: String?): Boolean {
        val file = File(path!!)
        return file.isDirectory
    }

    @Throws(IOException::class, JSONException::class)
    @JvmStatic
    fun readJsonObjectFromFile(path: String?): JSONObject {
        // The whole file must hold a single JSON object. Parse errors come out as JSONException.
        val body = readTextFile(path)
        return JSONObject(body)
    }

    @JvmStatic
    @JvmOverloads
    fun listContentsOfPath(path: String?, suffix: String? = null): ArrayList<String> {
        val contents = ArrayList<String>()
        val file = File(path!!)
        val files = file.listFiles()
        if (files != null) {
            for (fileIter in files) {
                if (!TextUtils.isEmpty(suffix)) {
                    if (!fileIter.name.endsWith(suffix!!)) {
                        continue
                    }
                }
                contents.add(fileIter.name)
            }
        }
        return contents
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readTextFile(path: String?): String {
        // Line endings become "\n", and a final newline is added even if the file had none.
        val br = BufferedReader(FileReader(path))
        val sb = StringBuilder()
        var line: String?
        while (br.readLine().also { line = it } != null) {
            sb.append(line).append("\n")
        }
        br.close()
        return sb.toString()
    }

    @JvmStatic
    fun localPath(context: Context): String {
        return cachesPath("AllalinContentRepository", context)
    }

    @JvmStatic
    fun moveEverythingToData(context: Context) {
        moveFolderToData("AllalinCustomFonts", fontsPath(context), context)
        moveFolderToData("AllalinBackgroundImages", backgroundImagesPath(context), context)
        moveFolderToData("AllalinContentRepository", localPath(context), context)
        moveFolderToData("AllalinCache", cachePath(context), context)
    }

    /**
     * For one base name, this copies the plain and the dot-prefixed old external folders into
     * newPath, deleting each source after its copy succeeds. It then removes a dot-prefixed copy
     * inside filesDir that differs from newPath.
     */
    private fun moveFolderToData(baseName: String, newPath: String, context: Context) {
        val oldFolderPath = oldCachesPath(baseName, context)
        val oldHiddenFolderPath = oldCachesPath(".$baseName", context)
        val newHiddenFolderPath = cachesPath(".$baseName", context)
        if (fileExists(oldFolderPath)) {
            try {
                TWXLogger.info("Moving: $oldFolderPath")
                TWXLogger.info("    To: $newPath")
                // Copy failures are only logged, and the old folder is then kept for a later try.
                copyDirectory(File(oldFolderPath), File(newPath))
                // copyDirectory throws on any failure, so this point is reached only after a
                // complete copy.
                if (fileExists(oldFolderPath)) {
                    TWXLogger.info("Deleting: $oldFolderPath")
                    deleteRecursive(oldFolderPath)
                }
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
        if (fileExists(oldHiddenFolderPath)) {
            // Tries a rename first and ignores its result; the copy runs either way, and the old
            // folder is deleted only after a complete copy.
            moveItemFromPath(oldHiddenFolderPath, newPath)
            try {
                TWXLogger.info("Moving: $oldHiddenFolderPath")
                TWXLogger.info("    To: $newPath")
                copyDirectory(File(oldHiddenFolderPath), File(newPath))
                if (fileExists(oldHiddenFolderPath)) {
                    TWXLogger.info("Deleting: $oldHiddenFolderPath")
                    deleteRecursive(oldHiddenFolderPath)
                }
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
        // The cache's current folder is itself dot-prefixed, so it is not stale.
        if (newHiddenFolderPath != newPath && fileExists(newHiddenFolderPath)) {
            TWXLogger.info("Deleting: $newHiddenFolderPath")
            deleteRecursive(newHiddenFolderPath)
        }
    }

    @JvmStatic
    fun moveItemFromPath(fromPath: String?, toPath: String?) {
        if (fromPath != null && toPath != null) {
            val fromFile = File(fromPath)
            fromFile.renameTo(File(toPath))
        }
    }

    /**
     * Gives the external files directory path, or null when external storage is not available.
     */
    private fun oldCachesPath(context: Context): String? {
        var path: String? = null
        if (context.getApplicationContext().getExternalFilesDir(null) != null) {
            path = Objects.requireNonNull(
                context.getApplicationContext().getExternalFilesDir(
                    null
                )
            )!!.absolutePath
        }
        return path
    }

    /**
     * When there is no external directory, an empty string is returned instead of a path, so
     * callers need no null check.
     */
    private fun oldCachesPath(subPath: String, context: Context): String {
        val path = oldCachesPath(context)
        return if (path != null) {
            "$path/$subPath"
        } else {
            ""
        }
    }

    @JvmStatic
    fun recreateDirectory(path: String?) {

        // Stops only when a plain file could not be deleted. A directory is always reported as
        // deleted, so the directory is then created again with mkdirs.
        if (!deleteItem(path)) {
            return
        }

        createDirectory(path)
    }

    @JvmStatic
    fun templatesPath(context: Context): String {
        return cachesPath("AllalinTemplates", context)
    }

    @Throws(IOException::class)
    @JvmStatic
    fun writeBytesToFile(path: String?, bytes: ByteArray?) {
        // Creates or overwrites the file in one write. The parent directory must already exist.
        val fh = File(path!!)
        val out = FileOutputStream(fh)
        out.write(bytes)
        out.flush()
        out.close()
    }

    fun checksum(path: String?): String? {
        return checksum(File(path!!))
    }

}
