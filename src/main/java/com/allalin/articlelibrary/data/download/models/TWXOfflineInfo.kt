/*
 * Sizing summary for an offline download: counts, byte totals and a limit, per-file and per-image
 * size maps, and an optional error.
 */
package com.allalin.articlelibrary.data.download.models

class TWXOfflineInfo(val id: String, val articleCount: Int, val toDownload: Long, val totalSize: Long, val maxSize: Long, val imageCount: Int, val fileSizes: Map<String, Long>, val imageSizes: Map<String, Int>) {

    var throwable: Throwable? = null

    companion object {
        const val ERROR_NOT_ENOUGH_SPACE = "ERROR_NOT_ENOUGH_SPACE"
    }
}
