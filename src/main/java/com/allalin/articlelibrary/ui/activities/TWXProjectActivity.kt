package com.allalin.articlelibrary.ui.activities

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadOfflineJob
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import needle.Needle
import java.util.Timer

/**
 * The launcher. It upgrades files left by older versions, loads the project's configuration
 * (or keeps the stored one when that fails), its resources and search database, downloads
 * everything first for a project kept offline, then opens the root collection and follows the
 * link it was opened with (a notification's or a VIEW intent's).
 */
class TWXProjectActivity : TWXBaseActivity(), TWXDownloadSubscribe.TWXDownloaderSubscriber {

    companion object {
        // Kept in a field of its own name: a static "project" field would hide the screen's
        // inherited project field from the JVM (IncompatibleClassChangeError).
        var project: TWXProject?
            get() = loadedProject
            set(value) { loadedProject = value }
        private var loadedProject: TWXProject? = null
        var collections: List<TWXCollection>? = null
        var infoSizeZips: Map<String, Long>? = null
        var infoSizeImages: Map<String, Int>? = null
        var progressInfoZips: MutableMap<String, Int>? = HashMap()

        const val EXTRA_PROJECT_ID = "project-id"
        const val EXTRA_NOTIFICATION_LINK = "notification-link"
    }

    var settingsButton: View? = null
    var context: Context? = null
    val handler = Handler(Looper.getMainLooper())
    var isSearchDatabaseDownloaded = false
    private var isResourcesDownloaded = false
    var totalSizeToDownload: Long = 0
    var sizeDownloaded: Long = 0
    /**
     * The offline download popup: -1 none, 0 asking to download, 1 downloading.
     */
    var viewOfflineDisplayedStatus = -1
    private var offlinePopup: AlertDialog? = null
    private var offlineProgress: ProgressBar? = null
    private var offlineDownloadId: String? = null
    private var progressTimer: Timer? = null
    private var link: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_project)
        settingsButton = findViewById(R.id.settings_button)
        settingsButton!!.setOnClickListener { TWXNavigator.navigateToSettings(TWXProjectActivity.project, this) }
        hideNavigationTools()
        link = intent.getStringExtra(EXTRA_NOTIFICATION_LINK) ?: intent.dataString
        Needle.onBackgroundThread().execute(UpgradeFromPreviousVersionsTask(this, object : TWXCallback {
            override fun callback() {
                loadProject(true)
            }
        }))
    }

    override fun onDestroy() {
        progressTimer?.cancel()
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    /**
     * Reads the stored project; at the start the configuration is loaded after that.
     */
    fun loadProject(loadConfiguration: Boolean) {
        val projectId = intent.getStringExtra(EXTRA_PROJECT_ID) ?: TWXReaderSettings.applicationId()
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<TWXProject> {
            override fun executeQuery(database: TWXDatabase): TWXProject? {
                collections = database.collectionsDao().getAll()
                return database.projectsDao().getById(projectId)
            }

            override fun onResult(result: TWXProject?) {
                TWXProjectActivity.project = result
                if (loadConfiguration) {
                    LoadProjectConfigurationTask(this@TWXProjectActivity, projectId).run()
                } else {
                    onProjectLoaded()
                }
            }
        })
    }

    /**
     * Stores the project's settings, then fetches its resources and search database.
     */
    fun onProjectLoaded() {
        val project = TWXProjectActivity.project
        if (project == null) {
            createErrorPopupView(getString(R.string.error_no_content_available))
            return
        }
        this.project = project
        Needle.onBackgroundThread().execute { ProjectConfigurationQuery(TWXDatabaseHelper.getDatabase(this)!!).run() }
        TWXDownloadManager.getJobManager(this).addResourceJob(project.id, object : IProjectResourcesDownloadListener {
            override fun onProgress(progress: Int) {
                if (progress >= 100) resourcesDone()
            }

            override fun onError(responseCode: Int, t: Throwable?) {
                TWXLogger.error("PROJECT RESOURCE JOB", t)
                resourcesDone()
            }

            override fun onNothingChanged() = resourcesDone()
        })
        Needle.onBackgroundThread().execute(SearchDatabaseJobRunnable(this))
    }

    private fun resourcesDone() {
        runOnUiThread {
            isResourcesDownloaded = true
            checkGoToCollectionOffline()
        }
    }

    /**
     * Once resources and search database are in, a project kept offline checks what it still has
     * to download; any other opens its collection.
     */
    fun checkGoToCollectionOffline() {
        if (!isSearchDatabaseDownloaded || !isResourcesDownloaded || isFinishing) return
        if (project?.keepAllDataOffline == true) {
            Needle.onBackgroundThread().execute(StartOfflineDownloadTask(this))
        } else {
            goToCollection(false)
        }
    }

    /**
     * Opens the root collection, then the link the app was opened with.
     */
    fun goToCollection(showBackButton: Boolean) {
        val project = TWXProjectActivity.project ?: return
        val root = collections?.firstOrNull { it.isRoot } ?: collections?.firstOrNull()
        if (root == null) {
            createErrorPopupView(getString(R.string.error_no_content_available))
            return
        }
        TWXNavigator.navigateToViewControllerForCollection(root, null, project, this, showBackButton, 0)
        val link = link
        if (link.isNullOrEmpty()) {
            finish()
        } else {
            TWXUrlNavigator(link, this, project, root).start(StartLoadingUrlCallback(this))
        }
    }

    fun createErrorView(message: String?, showReportAProblem: Boolean, allowJsonErrorMessage: Boolean) {
        TWXNavigator.navigateToErrorView(this, message, showReportAProblem, allowJsonErrorMessage)
        finish()
    }

    fun createErrorPopupView(message: String?) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        settingsButton?.visibility = View.VISIBLE
        TWXAlerter.showError(message, this)
    }

    /**
     * Asks whether to download the project for offline use (downloading false), or shows the
     * download's progress with a button that stops it and opens the collection.
     */
    fun createOfflineDownloadPopUp(title: String, buttonText: String, downloading: Boolean) {
        offlinePopup?.dismiss()
        offlineProgress = ProgressBar(this, null, 0, android.R.style.Widget_Material_ProgressBar_Horizontal).apply { max = 100 }
        offlinePopup = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(offlineProgress)
                .setCancelable(false)
                .setPositiveButton(buttonText) { _, _ -> if (downloading) stopOfflineDownload() else startOfflineDownload() }
                .show()
    }

    private fun startOfflineDownload() {
        val project = TWXProjectActivity.project ?: return
        viewOfflineDisplayedStatus = 1
        TWXDownloadSubscribe.subscribe(this)
        offlineDownloadId = TWXDownloadManager.getJobManager(this).startDownloadingCollections(project, collections!!.toTypedArray())
        createOfflineDownloadPopUp(getString(R.string.downloading_title, TWXDiskUsageKit.readableFileSize(totalSizeToDownload)),
                getString(R.string.cancel), true)
        progressTimer = Timer().apply { schedule(StartTimerTask(this@TWXProjectActivity), 1000, 1000) }
    }

    private fun stopOfflineDownload() {
        progressTimer?.cancel()
        TWXDownloadManager.getJobManager(this).stopDownloadingCollections(project!!, collections!!.toTypedArray())
        goToCollection(false)
    }

    /**
     * Shows how much of the offline download has arrived.
     */
    fun checkIfProgresHasChanged() {
        val status = TWXDownloadManager.getJobManager(this).getDownloadStatus(offlineDownloadId) ?: return
        @Suppress("UNCHECKED_CAST")
        val progress = status[TWXDownloadOfflineJob.OFFLINE_PROGRESS_ZIP_FILES] as Map<String, Int>? ?: return
        progressInfoZips?.putAll(progress)
        val sizes = infoSizeZips ?: return
        val arrived = sizes.entries.sumOf { (id, size) -> size * (progressInfoZips?.get(id) ?: 0) / 100 }
        val total = totalSizeToDownload.coerceAtLeast(1)
        offlineProgress?.progress = ((sizeDownloaded + arrived) * 100 / total).toInt()
    }

    fun setDownloadCompleted() {
        progressTimer?.cancel()
        offlinePopup?.dismiss()
        viewOfflineDisplayedStatus = -1
        goToCollection(false)
    }

    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {}

    override fun onDownloadFailed(update: TWXArticleUpdate) {}

    override fun onDownloadOfflineComplete(downloadId: String) {
        if (downloadId == offlineDownloadId) {
            OfflineCompleteTask(this).run()
        }
    }

    override fun onDatabaseError(e: Exception?) {
        createErrorPopupView(e?.message)
    }
}
