/*
 * Resolves a relative path under an optional root folder to a file, choosing between the plain,
 * @2x and @3x variants of the same name. getDownloadPathForPDF prefixes the PDF folder and hands
 * off to getPathForUrl, which does the lookup.
 */
package com.allalin.articlelibrary.ui.detail.article.util

import com.allalin.allalin.Allalin

import java.io.File

object TWXFileLocator {

    private const val PDF_FOLDER = "external/pdf/"

    @JvmStatic
    fun getDownloadPathForPDF(pdfFileName: String, rootFolder: File?): File {
        return getPathForUrl("$PDF_FOLDER$pdfFileName", rootFolder)
    }

    @JvmStatic
    fun getPathForUrl(url: String, rootFolder: File?): File {
        val file = File(rootFolder, url)
        return locateFoundFilePath(file)!!
    }

    private fun locateFoundFilePath(file: File?): File? {
        if (file == null) return null
        if (file.parentFile == null) return null

        val parent = file.parentFile?.absolutePath
        val name = Allalin.fileBaseNameWithoutExtension(file.absolutePath)
        val ext = Allalin.fileExt(file.absolutePath)
        // Both markers are stripped, so a request for a @2x or @3x name still resolves to the
        // plain file when that file exists.
        val namePure = name.replace("@3x", "").replace("@2x", "")
        val name3x = File(parent, "$namePure@3x.$ext")
        val name2x = File(parent, "$namePure@2x.$ext")
        val namePlain = File(parent, "$namePure.$ext")

        // Prefer the plain file, then the @2x and @3x variants
        return when {
            // If no variant exists, the requested file is returned as built, so callers get a path
            // even for a missing file.
            namePlain.exists() -> namePlain
            name2x.exists() -> name2x
            name3x.exists() -> name3x
            else -> file
        }
    }
}
