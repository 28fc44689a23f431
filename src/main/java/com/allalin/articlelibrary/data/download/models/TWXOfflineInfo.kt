package com.allalin.articlelibrary.data.download.models

class TWXOfflineInfo(val id: String, val articleCount: Int, val toDownload: Long, val totalSize: Long, val maxSize: Long, val imageCount: Int, val fileSizes: Map<String, Long>, val imageSizes: Map<String, Int>) {

    private var throwable: Throwable? = null

    /**
     * Returns this so an error can be attached in the same expression that builds the info.
     */
    fun setThrowable(throwable: Throwable?): TWXOfflineInfo {
        this.throwable = throwable
        return this
    }

    fun getThrowable() = throwable

    companion object {
        const val ERROR_NOT_ENOUGH_SPACE = "ERROR_NOT_ENOUGH_SPACE"
    }
}
