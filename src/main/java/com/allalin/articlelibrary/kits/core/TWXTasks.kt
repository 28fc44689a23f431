/*
 * Runs the app's lifecycle hooks: one-time startup, foreground, background and shutdown. Each hook
 * calls the library kits in a set order. Startup prepares TWXLogger first so that the later steps,
 * including the app and device summary from logAppInfo, reach the log file. A flag set at the very
 * end stops repeat startups. The background and shutdown hooks do the same work: they end the
 * analytics session, turn collection off and flush WebView cookies. The foreground hook sets up
 * the logger and purchases again and restarts analytics according to the stored preference.
 */
package com.allalin.articlelibrary.kits.core

import android.content.Context
import android.os.Build
import android.os.StrictMode
import android.text.TextUtils
import android.webkit.CookieManager
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXInAppPurchasesKit
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXPicassoKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.providers.TWXPlatformAnalyticsProvider
import com.allalin.articlelibrary.util.apprater.TWXAppRater
import com.allalin.articlelibrary.util.categories.TWXExceptionHandler
import com.allalin.twixlreader.shared.kits.TWXFirebaseKit
import kotlin.jvm.JvmStatic
import needle.Needle
import java.util.Locale

object TWXTasks {

    //<editor-fold desc="CLASS VARIABLES">
    private var hasAlreadyRun = false
    //</editor-fold>

    //<editor-fold desc="PRIVATE HELPER METHODS">
    private fun logAppInfo(context: Context) {
        // Goes through TWXLogger.info, so these lines reach the file because performStartupTasks
        // prepares the logger before calling this.
        TWXLogger.info("================================================================================")
        TWXLogger.info("        App Display Name: %s", TWXReaderSettings.fullAppName(context))
        TWXLogger.info("         Twixl Publisher: %s (%s)", TWXReaderSettings.twixlVersion(), TWXReaderSettings.twixlBuild())
        TWXLogger.info("         Android Version: %s", TWXReaderSettings.androidVersion())
        TWXLogger.info("          App Identifier: %s", TWXReaderSettings.appIdentifier(context))
        if (!TextUtils.isEmpty(TWXReaderSettings.appBuildType())) {
            TWXLogger.info("              Build Type: %s", TWXReaderSettings.appBuildType())
        }
        if (!TextUtils.isEmpty(TWXReaderSettings.applicationId())) {
            TWXLogger.info("              Project ID: %s", TWXReaderSettings.applicationId())
        }
        TWXLogger.info("================================================================================")
        TWXLogger.info("             Device UUID: %s", TWXDeviceKit.getUUID(context))
        TWXLogger.info("            Device Model: %s | %s", Build.MANUFACTURER, Build.MODEL)
        TWXLogger.info("             Device Type: %s", TWXDeviceKit.twxDeviceType(context))
        // The values are formatted with the English locale, so the density always uses a dot
        // decimal separator, for example "2.63".
        TWXLogger.info("             Screen Size: %d x %d sp", TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context), TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context))
        TWXLogger.info("          Screen Density: %.2f", TWXPixelKit.getDensity(context))
        TWXLogger.info("         Device Language: %s", Locale.getDefault().language)
        TWXLogger.info("================================================================================")
        TWXLogger.info("      Content Repository: %s", TWXFileKit.localPath(context))
        TWXLogger.info("         Font Repository: %s", TWXFileKit.fontsPath(context))
        TWXLogger.info("         Background Images Repository: %s", TWXFileKit.backgroundImagesPath(context))
        TWXLogger.info("================================================================================")
    }
    //</editor-fold>

    //<editor-fold desc="PUBLIC METHODS">
    @JvmStatic
    fun performEnterBackgroundTasks(context: Context) {
        // The session is stopped before collection is turned off; performEnterForegroundTasks
        // starts it again.
        TWXAnalyticsService.getInstance(context)?.stopSessionForProject()

        TWXAnalyticsService.getInstance(context)?.setAnalyticsCollectionEnabled(false)

        //Flush all cookie data
        CookieManager.getInstance().flush()
    }

    @JvmStatic
    fun performEnterForegroundTasks(context: Context, project: TWXProject?) {
        // Runs on every foreground entry without the startup guard, so the logger path and
        // purchase setup are refreshed each time.
        TWXLogger.performStartupTasks(context)
        TWXInAppPurchasesKit.performStartupTasks(context)
        TWXAnalyticsService.getInstance(context)?.startSessionForProject(project)
        TWXAnalyticsService.getInstance(context)?.setAnalyticsCollectionEnabled(TWXPreferences.sendAnalyticsData(context))
    }

    @JvmStatic
    fun performShutdownTasks(context: Context) {
        TWXAnalyticsService.getInstance(context)?.stopSessionForProject()
        TWXAnalyticsService.getInstance(context)?.setAnalyticsCollectionEnabled(false)

        CookieManager.getInstance().flush()
    }

    @JvmStatic
    fun performStartupTasks(context: Context, project: TWXProject?) {
        // Only run this code once
        if (hasAlreadyRun) {
            // Every call after a completed startup returns here without doing anything.
            return
        }
        // The logger comes first so that the crash, purchase and analytics steps below can write
        // to the log file.
        TWXLogger.performStartupTasks(context)
        TWXExceptionHandler.init("TWXExceptionHandler")

        TWXCrashKit.performStartupTasks(context)
        TWXPicassoKit.performStartupTasks(context)

        logAppInfo(context)
        TWXRetrofitBase.getUserAgent(context)
        TWXInAppPurchasesKit.performStartupTasks(context)
        TWXInAppPurchasesKit.deleteDebugPurchases()
        // The !! throws if no database is returned, which ends startup before hasAlreadyRun is
        // set.
        TWXAnalyticsService.getInstance(context)?.addAnalyticsProvider(TWXPlatformAnalyticsProvider(TWXDatabaseHelper.getDatabase(context)!!))
        TWXFirebaseKit.performStartupTasks(context)
        TWXAnalyticsService.getInstance(context)?.setAnalyticsCollectionEnabled(TWXPreferences.sendAnalyticsData(context))
        TWXAppRater.configureWithProject(project, context)

        if (TWXDebugKit.isDebugMode()) {
            TWXLogger.warn("Running in debug mode, analytics will not be collected")
            // In debug mode a leaked SQLite object is logged and then ends the process.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build())
            // In debug mode the cache is cleaned only when a non-empty settings checksum is
            // stored; release mode always cleans it.
            if (TWXPreferences.settingsChecksum(context) != "") {
                TWXCacheKit.cleanupCache(context, null)
            }
        }
        else {
            // only clean cache in release mode
            TWXCacheKit.cleanupCache(context, null)
        }

        // Log the disk usage on a background thread
        Needle.onBackgroundThread().execute {
            // Runs asynchronously on a Needle background thread, so hasAlreadyRun is set before
            // the disk usage has been logged.
            TWXDiskUsageKit.logDiskUsage(context)
        }

        // Done, set the flag to true so it will not be called again
        hasAlreadyRun = true
    }
    //</editor-fold>

}
