package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.Bindable
import androidx.databinding.ObservableBoolean
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXInAppPurchasesKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXSettingsFragment
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseFragmentViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.android.billingclient.api.BillingClient

/**
 * project is held by the base class and read through project.get(), which is nullable. Each action
 * therefore reads it fresh and decides for itself what to do when it is null.
 */
class TWXSettingsViewModel(
    project: TWXProject?,
    collection: TWXCollection?,
    item: TWXContentItem?,
    activity: Activity,
    fragment: TWXSettingsFragment,
    switcher: TWXFragmentSwitcher
) : TWXBaseFragmentViewModel<TWXSettingsFragment>(
    project,
    activity,
    fragment,
    switcher
), PurchasesUpdatedListener {

    private val collection: TWXCollection?
    private val item: TWXContentItem?
    @JvmField
    var isLoading = ObservableBoolean(false)
    /**
     * Starts false and is only ever set to true, by the billing listeners when a configured sku
     * comes back from the store. shouldSimulateAppPurchases reads it.
     */
    @JvmField
    var hasPurchases = ObservableBoolean(false)

    /**
     * Purchase updates delivered to this listener are ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Not used on the settings screen.
    }

    /**
     * Does nothing without a project. It runs from init before collection and item are assigned,
     * so the queued task cannot rely on them.
     */
    private fun shouldShowPurchases() {
        project.get() ?: return
        TWXDatabaseHelper.executeTask(
            activity,
            ShouldShowPurchasesRoomCallback(this, this)
        )
    }

    // The export that waits for the storage permission (request 203, below Android R only).
    private var pendingExport: (() -> Unit)? = null

    /**
     * Must be called by whoever receives the result for request code 203. The pending action is
     * cleared before it runs, so a denial simply drops it. A granted re-run then finds the
     * permission present and goes straight to the export branch.
     */
    fun onStoragePermissionResult(granted: Boolean) {
        val export = pendingExport
        pendingExport = null
        if (granted) export?.invoke()
    }

    /**
     * Copies the given database file to temp.sqlite and offers the copy through a share chooser
     * using a FileProvider content URI. Below R without write permission it only requests the
     * permission and returns. If the system says a rationale should be shown first, it neither
     * requests permission nor exports, so the tap has no visible effect.
     */
    private fun exportADatabase(path: File, subject: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Should we show an explanation to the user BEFORE displaying the Android permission dialog?
            val shouldShowRequestPermissionRationale = ActivityCompat
                .shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            if (!shouldShowRequestPermissionRationale) {
                // No. Request the permission!
                pendingExport = { exportADatabase(path, subject) }
                // Request code 203 is shared with exportCache, and pendingExport holds one action,
                // so only the most recently requested export survives until the result arrives.
                ActivityCompat
                    .requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        203
                    )
            }
        } else {
            // Permission granted. User can read and write to a file on external storage.
            if (path.exists()) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "application/x-sqlite3"

                // On R and later this is temp.sqlite in the app-specific external files directory,
                // where no storage permission is needed. Earlier it is temp.sqlite in the public
                // Downloads folder, covered by the permission checked above. getExternalFilesDir
                // returns null when shared storage is unavailable, and the !! then throws.
                val temp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    File(
                        activity.getExternalFilesDir(null)!!.path
                                + "/temp" + ".sqlite"
                    )
                } else {
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
                                + "/temp" + ".sqlite"
                    )
                }
                try {
                    // Each export replaces the previous temp copy, so only the latest database
                    // export is kept on disk.
                    if (temp.exists()) {
                        temp.delete()
                        temp.createNewFile()
                    } else {
                        temp.createNewFile()
                    }
                    copy(path, temp)
                } catch (e: IOException) {
                    // An I/O failure is only printed; the share intent is still built and points
                    // at whatever the temp file holds.
                    e.printStackTrace()
                }

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                // trimIndent drops the blank first and last lines and the common indent, leaving
                // one line plus a newline per block. For a project with id 7 and title T, the
                // final text is "Here you have the database from <package>\nLast project
                // Id:7\nLast project Title:T\n".
                var text =
                    """
                     Here you have the database from ${activity.applicationContext.packageName}
                     
                     """.trimIndent()
                val lastProject = project.get()
                if (lastProject != null) {
                    text += """
                     Last project Id:${lastProject.id}
                     
                     """.trimIndent()
                    text += """
                     Last project Title:${lastProject.title}
                     
                     """.trimIndent()
                }
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    text
                )

                // The authority is the package name plus ".provider". It must match a FileProvider
                // declared for the app whose paths cover temp's directory, or getUriForFile throws
                // IllegalArgumentException.
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        activity,
                        activity.applicationContext.packageName + ".provider",
                        temp
                    )
                )
                // Assigning flags replaces any earlier value, so the read grant is added
                // afterwards. That grant is what lets the receiving app open the content URI.
                shareIntent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(Intent.createChooser(shareIntent, "Export Database"))
            } else {
                TWXAlerter.showError("Database does not exist", activity)
            }
        }
    }

    /////////////////////////////////////
    //----- TWXSettingsViewModel Interface---------
    @Bindable
    private fun getTwixlVersion(): String {
        // Produces "<app name> <version> build <build>", shown only to reviewers through
        // versionInfo.
        return TWXReaderSettings.appName(activity) + " " + TWXReaderSettings.twixlVersion() + " build " + TWXReaderSettings.twixlBuild()
    }

    @get:Bindable
    val privacyPolicyTitle: String?
        get() {
            // Reviewers always get the fixed string resource. Everyone else gets the project's own
            // button title, or null when there is no project.
            if (isReviewer) return getString(R.string.settings_privacy_policy)
            val project = project.get() ?: return null
            return project.privacyPolicyButtonTitle
        }

    @get:Bindable
    val hasAdvancedFilterLog: Boolean
        get() {
            // The build type is compared case-insensitively. For the Google Play build the answer
            // is always false. Other builds defer to the project, and the answer is false with no
            // project.
            return if (TWXReaderSettings.appBuildType()
                    .equals("android-google-play", ignoreCase = true)
            ) {
                false
            } else project.get()?.hasAdvancedFilterLog(activity) ?: false
        }

    @get:Bindable
    val versionInfo: String
        get() = if (isReviewer) {
            getTwixlVersion()
        } else TWXReaderSettings.fullAppName(
            activity
        )

    @get:Bindable
    val copyrightInfo: String
        get() {
            // The year is read from the device clock on every binding, so the range end follows
            // the current date.
            val year = Calendar.getInstance()[Calendar.YEAR]
            return "© 2010-$year Example Publishing Ltd."
        }

    /**
     * True only for non Google Play builds that already have a stored push token; a null or empty
     * token gives false.
     */
    @get:Bindable
    val isNotificationEnabled: Boolean
        get() = !TWXReaderSettings.appBuildType().equals("android-google-play", ignoreCase = true)
                && !TextUtils.isEmpty(TWXPreferences.pushNotificationToken(activity))

    /**
     * Does nothing without a project. The log path becomes a file: URL for the web view fragment
     * at index 5. A failure in the conversion or the switch is only logged, and no navigation
     * happens.
     */
    fun showAdvancedFilterLog() {
        val project = project.get()
        val bundle = Bundle()
        if (project != null) {
            val advancedFilterLogPath = project.getAdvancedFilterLogPath(activity)
            try {
                bundle.putString("url.webview", File(advancedFilterLogPath).toURI().toURL().toString())
                switcher.switchFragment(5, "to_webview", bundle)
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
    }

    fun cleanUpCache() {
        // Set before the cleanup starts; TWXCacheKit's completion callback is the only place it is
        // cleared for this action.
        isLoading.set(true)
        TWXCacheKit.fullCleanupCache(
            activity,
            object : TWXCallback {
                override fun callback() {
                    isLoading.set(false)
                }
            })
    }

    fun crashTheApp() {
        // Throws on the calling thread and is not caught here, so the app is expected to
        // terminate.
        throw RuntimeException("This is a test crash")
    }

    fun exportDatabase() {
        // The main database path comes from TWXDatabaseHelper; permission handling and the
        // missing-file alert are left to exportADatabase.
        exportADatabase(File(TWXDatabaseHelper.getDatabasePath(activity)), "A regular database")
    }

    fun exportSearchDatabase() {
        // The search database is per project, so nothing happens without one.
        val project = project.get()
        if (project != null) {
            exportADatabase(
                TWXDatabaseHelper.getSearchDBPath(
                    activity,
                    project.id
                ), "The Search Database"
            )
        }
    }

    fun restorePreviousPurchases() {
        // Restoring is not available in scanned apps.
        val ignoreStoreInformation =
            TWXReaderSettings.isIsScannedApp()
        // In scanned apps a message is shown and isLoading is left untouched.
        if (ignoreStoreInformation) {
            TWXAlerter.showMessage(
                R.string.restore_previous_purchases,
                R.string.no_previous_purchases,
                activity,
                null
            )
        } else {
            isLoading.set(true)
            val callback = RestorePreviousPurchasesCompletion(this)
            // Precondition: a project must be present; the !! throws otherwise, after isLoading
            // has already been set.
            val project = project.get()!!
            val restorePurchaseRepo =
                TWXRestorePurchaseRepo(callback, project, activity)
            restorePurchaseRepo.start()
        }
    }

    fun registerTestDevice() {
        val project = project.get()
        // Without a project nothing happens and isLoading stays as it was.
        project?.let {
            isLoading.set(true)
            RegisterCalls.registerTestDevice(
                activity, it,
                object : TWXRetroCallback<RegisterModel>() {
                    override fun onFailure(t: Throwable?) {
                        isLoading.set(false)
                        TWXAlerter.showError(t!!.message, activity)
                    }

                    // Every onResponse call, whatever its code, shows the success message and then
                    // clears isLoading.
                    override fun onResponse(code: Int, object_t: RegisterModel?) {
                        TWXAlerter.showMessage(
                            R.string.settings_register_test_device_success,
                            activity
                        )
                        isLoading.set(false)
                    }
                })
        }
    }

    fun calculateDiskUsage() {
        isLoading.set(true)
        // The string passed to complete is shown as the message body, despite the parameter name.
        TWXDiskUsageKit.diskUsageInfo(activity, object : TWXCallbackCompletion {
            override fun complete(error: String?) {
                isLoading.set(false)
                TWXAlerter.showOpenMessage("Info", error,
                    activity,
                    null)
            }
        })
    }

    /**
     * Zips the app's internal files directory into cache.zip and shares it, with the same below-R
     * permission flow as exportADatabase. The rationale case again does nothing, and the request
     * stores exportCache itself as the pending action.
     */
    fun exportCache() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Should we show an explanation to the user BEFORE displaying the Android permission dialog?
            val shouldShowRequestPermissionRationale = ActivityCompat
                .shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            if (!shouldShowRequestPermissionRationale) {
                // No. Request the permission!
                pendingExport = { exportCache() }
                ActivityCompat
                    .requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        203
                    )
            }
        } else {
            // Permission granted. User can read and write to a file on external storage.

            val zip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Same location choice as the database export: the app-specific external directory
                // on R and later, public Downloads before that.
                File(activity.getExternalFilesDir(null)!!.path + "/cache" + ".zip")
            } else {
                File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
                            + "/cache" + ".zip"
                )
            }
            // Any previous archive is removed so the new zip starts from an empty file.
            if (zip.exists()) zip.delete()
            try {
                zip.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The boolean result is not checked; the share is offered even when zipping failed
            // part way.
            zipFileAtPath(activity.filesDir.absolutePath, zip.absolutePath)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Cache")
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Zip zip"
            )
            shareIntent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".provider",
                    zip
                )
            )
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(shareIntent, "Export Cache"))
        }
    }

    /**
     * Maps a billing response code to a user-facing message, with null meaning nothing should be
     * shown. OK, USER_CANCELED and ITEM_ALREADY_OWNED give null, and so does SERVICE_DISCONNECTED
     * for reviewers. Any code not listed, for example 99, is passed straight into the
     * purchase_error format.
     */
    internal fun getErrorMessage(responseCode: Int): String? {
        return when (responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_feature_not_supported)
            )
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                if (!isReviewer) getString(
                    R.string.purchase_error,
                    getString(R.string.purchase_error_service_disconnected)
                ) else null
            }
            BillingClient.BillingResponseCode.OK -> null
            BillingClient.BillingResponseCode.USER_CANCELED -> null
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_service_unavailable)
            )
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_billing_unavailable)
            )
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_item_unavailable)
            )
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_error)
            )
            BillingClient.BillingResponseCode.ERROR -> getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_error)
            )
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> null
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_item_not_owned)
            )
            else -> getString(R.string.purchase_error, responseCode)
        }
    }

    /**
     * Opens fragment index 4 with paywall_type 2 and the restore button hidden; nothing happens
     * without a project.
     */
    fun goToSubscriptions() {
        val project = project.get()
        if (project != null) {
            val bundle = Bundle()
            bundle.putInt("paywall_type", 2)
            bundle.putBoolean("displayPaywallRestoreButton", false)
            switcher.switchFragment(4, "paywall", bundle)
        }
    }

    fun goToSupportSite() {
        val bundle = Bundle()
        // A fixed help URL shown in the same web view fragment index used elsewhere.
        bundle.putString("url.webview", "https://api.example/redirect/help")
        switcher.switchFragment(5, "to_support_site", bundle)
    }

    fun goToPrivacyPolicy() {
        val project = project.get()
        val bundle = Bundle()
        val inReviewerMode = isReviewer
        // Reviewers, and screens without a project, get the fixed platform privacy page. Otherwise
        // the project's own URL is passed through as is.
        if (inReviewerMode || project == null) {
            bundle.putString("url.webview", "https://platform.example/privacy?app=reader")
        } else {
            val privacyPolicy = project.privacyPolicyUrl
            bundle.putString("url.webview", privacyPolicy)
        }
        switcher.switchFragment(5, "to_webview", bundle)
    }

    fun goToReportAProblem() {
        // This fragment switch passes no arguments.
        switcher.switchFragment(1, "to_report_a_problem", null)
    }

    /**
     * False until the billing chain has set hasPurchases. After that the kit decides from the
     * activity.
     */
    @get:Bindable
    val shouldSimulateAppPurchases: Boolean
        get() = if (!hasPurchases.get()) false else TWXInAppPurchasesKit.shouldSimulateInAppPurchases(
            activity
        )

    @get:Bindable
    var analyticsEnabled: Boolean
        get() = TWXPreferences.sendAnalyticsData(activity)
        set(enabled) {
            // The preference is saved before the analytics service is toggled. If getInstance
            // returns null, the !! throws after the preference has already changed.
            TWXPreferences.setSendAnalyticsData(enabled, activity)
            val analyticsService: TWXAnalyticsService =
                TWXAnalyticsService.getInstance(activity)!!
            analyticsService.setAnalyticsCollectionEnabled(enabled)
        }

    private fun getLastPathComponent(filePath: String): String {
        // split always returns at least one element, so the empty check never fires. "a/b/c.db"
        // gives "c.db", and a trailing slash such as "a/b/" gives "".
        val segments = filePath.split("/").toTypedArray()
        return if (segments.isEmpty()) "" else segments[segments.size - 1]
    }

    /**
     * Writes sourcePath into a new zip at toLocation. It returns false if any exception escapes,
     * including one from zipSubFolder, and true otherwise.
     */
    private fun zipFileAtPath(sourcePath: String, toLocation: String): Boolean {
        val buffer = 2048
        val sourceFile = File(sourcePath)
        try {
            val fos = FileOutputStream(toLocation)
            val out = ZipOutputStream(BufferedOutputStream(fos))
            if (sourceFile.isDirectory) {
                // Entry names are cut at the parent's path length, so the top folder name is kept.
                // For /data/user/0/pkg/files/x the entry is "/files/x", with a leading slash.
                zipSubFolder(out, sourceFile, sourceFile.parent!!.length)
            } else {
                val data = ByteArray(buffer)
                val fi = FileInputStream(sourcePath)
                val origin = BufferedInputStream(fi, buffer)
                val entry = ZipEntry(getLastPathComponent(sourcePath))
                entry.time = sourceFile.lastModified() // to keep modification time after unzipping
                out.putNextEntry(entry)
                var count: Int
                // Reads 2048-byte chunks until read returns -1. A 5000-byte file is written as
                // 2048, 2048 and 904 bytes.
                while (origin.read(data, 0, buffer).also { count = it } != -1) {
                    out.write(data, 0, count)
                }
            }
            // Closing the zip stream writes the central directory and also closes the underlying
            // file stream.
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    @Throws(IOException::class)
    private fun zipSubFolder(out: ZipOutputStream, folder: File, basePathLength: Int) {
        val buffer = 2048
        // listFiles returns null for an unreadable folder. The !! then throws, zipFileAtPath
        // catches it and returns false.
        val fileList = folder.listFiles()!!
        var origin: BufferedInputStream?
        for (file in fileList) {
            // Recursion keeps the same basePathLength, so nested files still get paths relative to
            // the original parent. Empty directories produce no entries, since only files are
            // added.
            if (file.isDirectory) {
                zipSubFolder(out, file, basePathLength)
            } else {
                val unmodifiedFilePath = file.path
                // Cuts the absolute path at the base length; for the example above,
                // "/data/user/0/pkg/files/a/b" becomes "/files/a/b".
                val relativePath = unmodifiedFilePath.substring(basePathLength)
                val data = ByteArray(buffer)
                val fi = FileInputStream(unmodifiedFilePath)
                origin = BufferedInputStream(fi, buffer)
                val entry = ZipEntry(relativePath)
                entry.time = file.lastModified() // to keep modification time after unzipping
                out.putNextEntry(entry)
                var count: Int
                while (origin.read(data, 0, buffer).also { count = it } != -1) {
                    out.write(data, 0, count)
                }
                origin.close()
            }
        }
    }

    companion object {
        @Throws(IOException::class)
        private fun copy(src: File, dst: File?) {
            // use closes both streams even when a read or write throws, and the exception still
            // reaches the caller. The output stream truncates dst first. A 2500-byte source is
            // copied as 1024, 1024 and 452 bytes.
            FileInputStream(src).use { `in` ->
                FileOutputStream(
                    dst
                ).use { out ->
                    // Transfer bytes from in to out
                    val buf = ByteArray(1024)
                    var len: Int
                    while (`in`.read(buf).also { len = it } > 0) {
                        out.write(buf, 0, len)
                    }
                }
            }
        }
    }

    /**
     * Sits after every property initializer in the class body, so hasPurchases and pendingExport
     * already exist when shouldShowPurchases queues its task. collection and item are assigned
     * only afterwards.
     */
    init {
        shouldShowPurchases()
        this.collection = collection
        this.item = item
    }
}
