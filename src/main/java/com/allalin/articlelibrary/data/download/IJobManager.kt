/*
 * Declares the download work the app asks for: a project's resource and search database jobs,
 * which report to a listener, the check, start and stop of offline collection downloads, and the
 * download, pause and stop of single articles by tag, item, collection or project.
 */
package com.allalin.articlelibrary.data.download

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * The downloads of the app: items, a project's resources and search database, and the offline
 * download of collections, which is keyed by the collection's id (or the project's id for several).
 */
interface IJobManager {
    fun addResourceJob(projectId: String, listener: IProjectResourcesDownloadListener)
    fun addSearchDatabaseJob(projectId: String, listener: IProjectResourcesDownloadListener)
    /**
     * The TWXOfflineInfo arrives later through callbackCompletion, apart from the String this
     * returns.
     */
    fun canOfflineDownload(project: TWXProject, collections: Array<out TWXCollection>, callbackCompletion: TWXCallbackWithResult<TWXOfflineInfo>): String
    fun startDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>): String
    fun stopDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>)
    /**
     * Answers through the callback rather than a return value.
     */
    fun isOfflineDownloaded(project: TWXProject, collections: Array<out TWXCollection>, callback: TWXCallbackWithResult<Boolean>)
    fun isResourceJobRunning(): Boolean
    fun isSearchJobRunning(): Boolean
    /**
     * Accepts a null id; the answer is a map of status values or null.
     */
    fun getDownloadStatus(id: String?): Map<String, Any?>?
    fun pauseArticle(tag: String)
    /**
     * The stopArticle and stopArticles overloads select what to stop by item, tag, project or
     * collection.
     */
    fun stopArticle(item: TWXContentItem)
    fun stopArticle(tag: String)
    fun stopArticles(project: TWXProject)
    fun stopArticles(collection: TWXCollection)
    fun downloadArticle(tag: String, project: TWXProject, collection: TWXCollection, item: TWXContentItem, isDownloadOffline: Boolean)
    fun isDownloadingArticle(id: String): Boolean
    fun isDownloadingProject(id: String): Boolean
}
