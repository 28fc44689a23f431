/*
 * Receives a job's progress from 0 to 100, its errors, and notice of unchanged resources.
 */
package com.allalin.articlelibrary.data.download.models

interface IProjectResourcesDownloadListener {
    fun onProgress(progress: Int)
    fun onError(responseCode: Int, t: Throwable?)
    fun onNothingChanged()
}
