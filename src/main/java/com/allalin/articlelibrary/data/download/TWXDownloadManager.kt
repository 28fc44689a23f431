/*
 * Keeps one lazily created job manager that schedules three kinds of download: single articles,
 * project resources and the search database. Requests become Messages handled by one background
 * HandlerThread, so those jobs run one after another on it. Offline article downloads go to a
 * thread pool instead and run in parallel. Whole-collection offline downloads live in offlineJobs,
 * keyed by a collection or project id. Space estimates and "already downloaded" checks run on
 * their own executor and post their result back through the same handler. A task repeating every
 * five minutes stops article jobs that have stayed paused for longer than that interval.
 */
package com.allalin.articlelibrary.data.download

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.ArrayMap
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.jobs.TWXDownloadArticleJob
import com.allalin.articlelibrary.data.download.jobs.TWXDownloadProjectResourceJob
import com.allalin.articlelibrary.data.download.jobs.TWXSearchDBDownloadJob
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.net.SocketException
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import needle.Needle

object TWXDownloadManager {

    /**
     * Cached manager, created by the first getJobManager call.
     */
    private var jobManager: IJobManager? = null

    @JvmStatic
    fun getJobManager(context: Context): IJobManager {
        // Only the first call's context is used; later calls return the same instance and ignore
        // their argument.
        if (jobManager == null) {
            jobManager = TWXJobManager(context)
        }
        return jobManager!!
    }

    /**
     * Routes every request either to the handler thread or to the pool. Tracks live article jobs
     * in articleJobs and collection jobs in offlineJobs. The resource and search jobs are single
     * long-lived objects, reused for every project.
     */
    private class TWXJobManager(val appcontext: Context) : IJobManager {

        companion object {
            /**
             * The three START_ codes are Message.what values that download() dispatches on.
             * TAG_NAME and PROJECT_ID are the Bundle keys that carry the article tag and the
             * project id.
             */
            private val START_ARTICLE_DOWNLOAD = 1
            private val START_RESOURCE_DOWNLOAD = 2
            private val START_DATABASE_DOWNLOAD = 3
            private val TAG_NAME = "tag_name"
            private val PROJECT_ID = "projectId"
        }

        /**
         * Keyed by tag. An entry stays until its job finishes or is stopped. Offline jobs finish on
         * the pool's threads, so the map is a concurrent one.
         */
        private var articleJobs = ConcurrentHashMap<String, TWXDownloadArticleJob>()
        /**
         * Callers waiting on the current resource or search job. The jobs' own listeners fan each
         * event out to these lists, and download() clears a list once its job's run returns.
         */
        private var resourceJobListeners = ArrayList<IProjectResourcesDownloadListener>()
        private var searchJobListeners = ArrayList<IProjectResourcesDownloadListener>()


        /**
         * stopDownloadingCollections shuts this pool down, and startDownloadingCollections
         * replaces it with a new one.
         */
        private var threadPoolExecutor: ThreadPoolExecutor
        var numberOfCores = Runtime.getRuntime().availableProcessors()
        /**
         * The one thread on which queued Messages and posted Runnables run, in order, so no two
         * handler-driven downloads overlap.
         */
        private var handlerThread: HandlerThread = HandlerThread("twixl-downloader")
        private var handler: Handler
        private var projectResourceJob: TWXDownloadProjectResourceJob
        private var searchDbDownloadJob: TWXSearchDBDownloadJob

        init {
            threadPoolExecutor = initializeThreadPool()
            // The thread must be started before its looper is read, because the looper only exists
            // once the thread runs.
            handlerThread.start()
            val looper = handlerThread.looper
            // The job gets a single listener. It forwards progress, errors and "nothing changed"
            // to every listener registered through addResourceJob.
            this.projectResourceJob = TWXDownloadProjectResourceJob(appcontext, object: IProjectResourcesDownloadListener{
                override fun onProgress(progress: Int) {
                    for(listener in resourceJobListeners) {
                        listener.onProgress(progress)
                    }
                }

                override fun onError(responseCode: Int, t: Throwable?) {
                    for (listener in resourceJobListeners) {
                        listener.onError(responseCode, t)
                    }
                }

                override fun onNothingChanged() {
                    for (listener in resourceJobListeners) {
                        listener.onNothingChanged()
                    }
                }
            })
            // Same fan-out as above, aimed at the callers of addSearchDatabaseJob.
            this.searchDbDownloadJob = TWXSearchDBDownloadJob(appcontext, object : IProjectResourcesDownloadListener {
                override fun onProgress(progress: Int) {
                    for (listener in searchJobListeners) {
                        listener.onProgress(progress)
                    }
                }

                override fun onError(responseCode: Int, t: Throwable?) {
                    for (listener in searchJobListeners) {
                        listener.onError(responseCode, t)
                    }
                }

                override fun onNothingChanged() {
                    for (listener in searchJobListeners) {
                        listener.onNothingChanged()
                    }
                }
            })
            this.handler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    // Unpacks the what code and the Bundle strings; a key the message lacks
                    // reaches download() as null.
                    download(msg.what, msg.data.getString(TAG_NAME), msg.data.getString(PROJECT_ID))
                }
            }
            // 300000 ms, used both as the sweep interval and as the longest time a job may stay
            // paused.
            val timeBetweenCleanUps: Long = 1000 * 60 * 5
            this.handler.postDelayed(object : Runnable {
                override fun run() {
                    TWXLogger.debug("Cleaning up paused download jobs")
                    if (this@TWXJobManager.articleJobs.size > 0) {
                        // Iterates over a copied list of pairs, so stopArticle can remove entries
                        // from the map during the loop.
                        for ((key, value) in articleJobs.entries.map { it.key to it.value }) {
                            if (value != null && value.isPaused && value.lastPauseTime != null) {
                                val pauseTime = value.lastPauseTime
                                // Example: a job paused at time t and swept at t+200000 is kept;
                                // at the next sweep, t+500000, it is past t+300000 and gets
                                // stopped.
                                if (pauseTime!!.getTime() + timeBetweenCleanUps < Date().getTime()) {
                                    stopArticle(key)
                                }
                            }
                        }
                    }
                    // Reschedules itself on the same handler, so the sweep repeats for the
                    // manager's lifetime.
                    handler.postDelayed(this, timeBetweenCleanUps)
                }
            }, timeBetweenCleanUps)
        }

        /**
         * An id is present while its collection job is running; the job's completion callback or
         * stopDownloadingCollections removes it.
         */
        val offlineJobs: ArrayMap<String, TWXDownloadOfflineJob> = ArrayMap()

        /**
         * Core and maximum sizes are equal, so the pool is fixed. On four cores that gives 8
         * threads. Extra tasks wait in the unbounded queue. The 60-second keep-alive only governs
         * threads above the core size, and there are none.
         */
        fun initializeThreadPool(): ThreadPoolExecutor {
            val maxThreads = numberOfCores * 2
            val queueTime = 60L
            val threadTimeUnit = TimeUnit.SECONDS
            val blockingQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()
            return ThreadPoolExecutor(numberOfCores * 2, maxThreads, queueTime, threadTimeUnit, blockingQueue)
        }

        /**
         * The listener is added on every call, but a start message is sent only when the job is
         * idle; download() checks isRunning again before it runs the job.
         */
        override fun addResourceJob(projectId: String, listener: IProjectResourcesDownloadListener) {
            resourceJobListeners.add(listener)
            if (!projectResourceJob.isRunning) {
                val msg = Message().apply {
                    what = START_RESOURCE_DOWNLOAD
                    val bundle = Bundle()
                    bundle.putString(PROJECT_ID, projectId)
                    data = bundle
                }
                // Goes to the front of the queue, ahead of article downloads already waiting on
                // the handler thread.
                handler.sendMessageAtFrontOfQueue(msg)
            }
        }

        override fun addSearchDatabaseJob(projectId: String, listener: IProjectResourcesDownloadListener) {
            searchJobListeners.add(listener)
            if (!searchDbDownloadJob.isRunning) {
                val msg = Message().apply {
                    what = START_DATABASE_DOWNLOAD
                    val bundle = Bundle()
                    bundle.putString(PROJECT_ID, projectId)
                    data = bundle
                }
                handler.sendMessageAtFrontOfQueue(msg)
            }
        }

        /**
         * Returns the download id at once. The size estimate is built on a separate executor and
         * delivered later through callbackCompletion.
         */
        override fun canOfflineDownload(
            project: TWXProject,
            collections: Array<out TWXCollection>,
            callbackCompletion: TWXCallbackWithResult<TWXOfflineInfo>
        ): String {
            // One collection uses its own id, any other count uses the project id;
            // startDownloadingCollections and stopDownloadingCollections choose the same way.
            val id = if (collections.size == 1) collections[0].id else project.id

            val service = Executors.newSingleThreadExecutor()
            service.execute(object : Runnable {
                override fun run() {
                    var offlineInfo: TWXOfflineInfo? = null
                    try {
                        val context = appcontext
                        val database = TWXDatabaseHelper.getDatabase(context)
                        val maxFreeSpace =
                            TWXReaderSettings.maxFreeSpace(context)
                        var requiredRepubSpace: Long = 0
                        var offlineSize: Long = 0
                        var articleCount = 0
                        var imageCount = 0
                        val downloadArticleSize = HashMap<String, Long>()
                        val downloadImageList = HashMap<String, Int>()
                        for (collection in collections) {
                            val items =
                                database!!.itemDao().getAllFromCollectionId(project.id, collection.id)!!
                            for (item in items) {
                                // DatabaseSize is from all the Articles
                                val dbSize = database.itemDao().getContentSize(item!!.targetId)
                                // requiredRepubSpace adds every item's content size, downloaded or
                                // not. offlineSize below only counts items that still need
                                // downloading and have content.
                                requiredRepubSpace += dbSize
                                if (item.isDownloaded(context)) {
                                } else {
                                    //ITEM NEEDS DOWNLOAD
                                    val imageLibrary = item.imageLibrary
                                    // Imagedownload check
                                    if (imageLibrary != null) {
                                        for ((key, value) in imageLibrary) {
                                            if(value.isNullOrEmpty()) continue
                                            if (value.isNotEmpty()) {
                                                try {
                                                    // With the OFFLINE policy Picasso answers only from
                                                    // its cache. get() throws when the image isn't
                                                    // cached, and that counts the URL as still to
                                                    // download.
                                                    Picasso.get().load(value).networkPolicy(NetworkPolicy.OFFLINE).get()
                                                } catch (exception: Exception) { //file not in cache
                                                    // imageCount counts each missing occurrence, while
                                                    // downloadImageList is keyed by URL, so a repeated
                                                    // URL raises the count but keeps one map entry.
                                                    imageCount++
                                                    downloadImageList.put(value, 100)
                                                }
                                            }
                                        }
                                    }
                                    if (item.hasContent) {
                                        //Add the content resources of the article...
                                        offlineSize += dbSize
                                        downloadArticleSize.put(item.id, dbSize)
                                        articleCount++
                                    }
                                }
                            }
                        }
                        offlineInfo =
                            TWXOfflineInfo(
                                id,
                                articleCount,
                                offlineSize,
                                requiredRepubSpace,
                                maxFreeSpace,
                                imageCount,
                                downloadArticleSize,
                                downloadImageList
                            )
                        // A maxFreeSpace below 1 disables the limit. Example: a limit of 500 with
                        // offlineSize 600 throws here. The info has already been built, so the
                        // catch keeps its counts and only attaches the error.
                        if (1L <= maxFreeSpace && offlineSize > maxFreeSpace) {
                            throw RuntimeException(TWXOfflineInfo.ERROR_NOT_ENOUGH_SPACE)
                        }
                    } catch (th: Throwable) {
                        // A failure before the info is built still reaches the callback.
                        if (offlineInfo == null) offlineInfo = TWXOfflineInfo(id, 0, 0, 0, 0, 0, HashMap(), HashMap())
                        offlineInfo!!.throwable = th
                    }
                    // The result always reaches the caller, on the handler thread, after any
                    // queued handler work.
                    handler.post(object : Runnable {
                        override fun run() {
                            callbackCompletion.callback(offlineInfo!!)
                        }
                    })
                }
            })

            return id
        }

        /**
         * Run download jobs
         */
        private fun download(what: Int, tag: String?, projectId: String?) {
            // The tag may no longer be in the map if the job was stopped while its message was
            // queued; then nothing runs.
            if (what == START_ARTICLE_DOWNLOAD) {
                try {
                    val job = articleJobs.get(tag)
                    if (job != null) {
                        try {
                            // run() blocks the calling thread, which is the handler thread for
                            // normal downloads and a pool thread for offline ones.
                            job.run()
                        } catch (ex: SocketException) {
                            // Ignored
                        } catch (ex: Exception) {
                            TWXLogger.error(ex)
                        } finally {
                            // Only finished jobs leave the map. A paused job stays, so a later
                            // downloadArticle with the same tag reuses it.
                            if (job.isFinished && articleJobs.size > 0) {
                                articleJobs.remove(tag)
                            }
                        }
                    }
                } catch (e: ConcurrentModificationException) {
                    // Will be caught and ignored here
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // Will be caught and ignored here
                }
            } else if (what == START_RESOURCE_DOWNLOAD) {
                if (!projectResourceJob.isRunning) {
                    // Runs synchronously on the handler thread. Its listeners are cleared only
                    // after it returns, so they receive every event of this run.
                    projectResourceJob.run(projectId!!)
                    resourceJobListeners.clear()
                }
            } else if (what == START_DATABASE_DOWNLOAD) {
                if (!searchDbDownloadJob.isRunning) {
                    searchDbDownloadJob.run(projectId!!)
                    searchJobListeners.clear()
                }
            }
        }


        /**
         * Returns the id straight away. The job is created and started on a Needle background
         * thread.
         */
        override fun startDownloadingCollections(
            project: TWXProject,
            collections: Array<TWXCollection>
        ): String {
            // Only one collection will be downloaded => only return that ID.
            // If more collections will be downloaded the ProjectId will be returned
            val id =
                if (collections.size ==
                    1
                ) collections[0].id else project.id

            Needle.onBackgroundThread().execute(object : Runnable {
                override fun run() { // Start job
                    // A second request for an id that already has a job does nothing.
                    if (offlineJobs[id] == null) {
                        val offlineJob =
                            TWXDownloadOfflineJob(appcontext)
                        offlineJobs[id] = offlineJob
                        // A previous stop leaves the pool shut down, and offline article downloads
                        // need a live pool.
                        if (threadPoolExecutor.isShutdown) {
                            threadPoolExecutor = initializeThreadPool()
                        }

                        //Start Offline Download main job with callback listener
                        offlineJob.start(
                            id,
                            project,
                            collections,
                            object : TWXCallback {
                                override fun callback() {
                                    // Removing the entry makes isDownloadingProject false and
                                    // getDownloadStatus return null for this id.
                                    offlineJobs.remove(id)
                                }
                            })
                    }
                }
            })
            return id
        }

        override fun stopDownloadingCollections(
            project: TWXProject,
            collections: Array<TWXCollection>
        ) {
            // purge drops cancelled tasks from the queue. shutdownNow then discards queued tasks
            // and interrupts running ones, which ends every offline article download, not only
            // this project's.
            threadPoolExecutor.purge()
            threadPoolExecutor.shutdownNow()
            try {
                // Stops all of the project's article jobs, whichever collection they belong to.
                stopArticles(project)
                // Only one collection will be downloaded => only return that ID.
                // If more collections will be downloaded the ProjectId will be returned
                val id =
                    if (collections.size ==
                        1
                    ) collections[0].id else project.id

                // Walks the map backwards so that removing an entry inside the loop does not shift
                // the indices still to be visited.
                for (i in offlineJobs.size - 1 downTo 0) {
                    val job = offlineJobs.valueAt(i)
                    if (job != null && job.getDownloadId() == id) {
                        offlineJobs.remove(id)
                        job.stopCollectionDownload(id)
                        for (collection in collections) {
                            stopArticles(collection)
                        }
                    }
                }
            } catch (exception: Exception) {
            }
        }


        /**
         * Reports true only when no item in the collections needs content or uncached images. Any
         * exception reports false.
         */
        override fun isOfflineDownloaded(
            project: TWXProject,
            collections: Array<out TWXCollection>,
            callback: TWXCallbackWithResult<Boolean>
        ) {
            val service = Executors.newSingleThreadExecutor()
            service.execute(object : Runnable {
                override fun run() {
                    var downloaded = false

                    try {
                        val context = appcontext
                        val database = TWXDatabaseHelper.getDatabase(context)

                        var requiredRepubSpace: Long = 0
                        var imageCount = 0

                        for (collection in collections) {
                            val items =
                                database!!.itemDao().getAllFromCollectionId(project.id, collection.id)!!
                            for (item in items) {
                                val dbSize = database.itemDao().getContentSize(item!!.targetId)
                                if (item.isDownloaded(context)) {
                                } else {
                                    //ITEM NEEDS DOWNLOAD
                                    if (item.hasContent) {
                                        //Add the content resources of the article...
                                        requiredRepubSpace += dbSize
                                    }
                                    // break leaves only the item loop of the current collection.
                                    // The outer loop still moves on to the next collection, but
                                    // the result is already false.
                                    if (requiredRepubSpace != 0L) break

                                    // Imagedownload check
                                    val imageLibrary = item.imageLibrary
                                    if (imageLibrary != null) {
                                        for ((key, value) in imageLibrary) {
                                            if (!value.isNullOrEmpty()) {
                                                try {
                                                    Picasso.get().load(value).networkPolicy(NetworkPolicy.OFFLINE).get()
                                                } catch (exception: Exception) { //file not in cache
                                                    imageCount++
                                                }
                                            }
                                        }
                                    }
                                    // Same early exit as above, triggered by the first item with
                                    // an uncached image.
                                    if (imageCount != 0) break
                                }
                            }
                        }
                        if (requiredRepubSpace == 0L && imageCount == 0) {
                            downloaded = true
                        }
                    } catch (throwable: Throwable) {
                    }
                    handler.post(object : Runnable {
                        override fun run() {
                            callback.callback(downloaded)
                        }
                    })
                }
            })
        }

        /**
         * Lets callers avoid queuing a resource download while one is in progress.
         */
        override fun isResourceJobRunning(): Boolean {
            return projectResourceJob.isRunning
        }

        override fun isSearchJobRunning(): Boolean {
            return searchDbDownloadJob.isRunning
        }

        /**
         * Returns null for a null id or when no collection job is running under that id.
         */
        override fun getDownloadStatus(id: String?): Map<String, Any?>? {
            var data: Map<String, Any?>? = null
            if (id != null) {
                if (offlineJobs[id] != null) {
                    val job = offlineJobs[id]
                    data = job!!.getDownloadProgress()
                }
            }
            return data
        }

        /**
         * An unknown tag is ignored. A paused job keeps its map entry, so isDownloadingArticle
         * reports false for it and the five-minute sweep may later stop it.
         */
        override fun pauseArticle(tag: String) {
            val job = articleJobs[tag]
            job?.pause()
        }

        /**
         * Stops every job whose item has this item's id, whatever tag it was registered under.
         */
        override fun stopArticle(item: TWXContentItem) {
            try {
                for ((key, job) in articleJobs.entries.map { it.key to it.value }) {
                    try {
                        if (job?.item?.id == item.id) {
                            stopArticle(key)
                        }
                    } catch (e: NullPointerException) {
                        TWXLogger.error(e)
                    }
                }
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }

        override fun stopArticle(tag: String) {
            val job = articleJobs[tag]
            if (job != null) {
                // close() runs before the entry is removed, so the job is still reachable while it
                // shuts down.
                job.close()
                articleJobs.remove(tag)
            }
        }

        /**
         * A failure on one job skips only that job; the loop continues with the rest.
         */
        override fun stopArticles(project: TWXProject) {
            try {
                for ((key, job) in articleJobs.entries.map { it.key to it.value }) {
                    if (job != null) {
                        try {
                            if (job.project.id == project.id) {
                                stopArticle(key)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Matches on collection id. Jobs with a null collection never match.
         */
        override fun stopArticles(collection: TWXCollection) {
            try {
                for ((key, job) in articleJobs.entries.map { it.key to it.value }) {
                    try {
                        if (job?.collection?.id == collection.id) {
                            stopArticle(key)
                        }
                    } catch (e: NullPointerException) {
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun downloadArticle(tag: String, project: TWXProject, collection: TWXCollection, item: TWXContentItem, isDownloadOffline: Boolean) {
            // The check and the insert happen under one lock, so concurrent calls with the same
            // tag create only one job, and a repeat call reuses the existing one.
            synchronized(this) {
                try {
                    if (!articleJobs.containsKey(tag)) {
                        val job = TWXDownloadArticleJob(appcontext, tag, project, collection, item, isDownloadOffline)
                        articleJobs.put(tag, job)
                    }
                } catch (exception: Exception) {
                }
            }

            val msg = Message().apply {
                what = START_ARTICLE_DOWNLOAD
                val bundle = Bundle()
                bundle.putString(TAG_NAME, tag)
                data = bundle
            }

            // Normal downloads queue on the handler thread and run one at a time. Offline
            // downloads run on the pool, up to its thread count at once.
            if (!isDownloadOffline) {
                handler.sendMessage(msg)
            } else {
                // When the pool is shut down nothing is scheduled, but the job created above stays
                // in articleJobs.
                if (!threadPoolExecutor.isShutdown && !threadPoolExecutor.isTerminated) {
                    threadPoolExecutor.execute(object : Runnable {
                        override fun run() {
                            download(START_ARTICLE_DOWNLOAD, tag, project.id)
                        }
                    })
                }
            }
        }

        /**
         * The id is an article tag; only a registered job that isn't paused counts as downloading.
         */
        override fun isDownloadingArticle(id: String): Boolean {
            val job = articleJobs.get(id)
            return job != null && !job.isPaused
        }

        /**
         * True while a collection job is registered under this collection or project id.
         */
        override fun isDownloadingProject(id: String): Boolean {
            return offlineJobs.get(id) != null
        }
    }
}
