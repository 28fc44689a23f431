/*
 * Sets up App Center crash reporting and builds the diagnostic text that goes with each report.
 * performStartupTasks stores the context and, only in developer mode, calls setUpMsAppCenterCrash,
 * which starts App Center with the Crashes service and installs the listener from
 * getCrashesListener. For each report, that listener attaches the text from
 * generateErrorProperties and the current TWXLogger log, overwrites the app version and build, and
 * keeps the report id in msAppCenterErrorReportId. generateErrorProperties reads appContext, so
 * its context-based lines appear only after performStartupTasks has run with a non-null context.
 */
package com.allalin.articlelibrary.kits

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.util.Locale

object TWXCrashKit {
    /**
     * Set by performStartupTasks; while null, generateErrorProperties leaves out the display name,
     * app identifier, device UUID and screen lines.
     */
    private var appContext: Context? = null
    /**
     * Id of the most recent report passed to onBeforeSending; stays null until a report is about
     * to be sent.
     */
    var msAppCenterErrorReportId: String? = null


    private fun getCrashesListener(): AbstractCrashesListener =
        object : AbstractCrashesListener() {
            // Two attachments per report: the properties block as text, and the whole TWXLogger
            // log as bytes in the platform default charset, named LogFile.txt with an HTML content
            // type. The report argument is not read, so each report carries the values current at
            // the time of the call.
            override fun getErrorAttachments(report: ErrorReport?): MutableIterable<ErrorAttachmentLog>? {
                return mutableListOf<ErrorAttachmentLog>(
                    ErrorAttachmentLog.attachmentWithText(
                        generateErrorProperties(),
                        "Properties"
                    ),
                    ErrorAttachmentLog.attachmentWithBinary(
                        TWXLogger.logText.toByteArray(),
                        "LogFile.txt",
                        "text/html"
                    )
                )
            }

            // Replaces the version and build App Center collected with the TWXReaderSettings
            // values before the report goes out, and records the id so it can be read back from
            // msAppCenterErrorReportId.
            override fun onBeforeSending(report: ErrorReport) {
                report.device.appVersion = TWXReaderSettings.twixlVersion()
                report.device.appBuild = TWXReaderSettings.twixlBuild()
                msAppCenterErrorReportId = report.id
                TWXLogger.info("MS App Center Report ID before sending: ${report.id}")
            }
        }

    @JvmStatic
    fun performStartupTasks(context: Context?) {
        appContext = context

        // In developer mode the !! makes a null context throw here; outside developer mode a null
        // context is accepted and only removes the context-based lines from reports.
        if (TWXDebugKit.isDeveloperMode()) {
            setUpMsAppCenterCrash(context!!.applicationContext as Application)
        }
    }

    /**
     * Builds "Label: value" lines, each ending in a newline and framed by separator lines; Project
     * ID, Build Type and Environment are skipped when empty. java.lang.String.format uses the
     * default locale, so a density of 2.625 prints as 2.63, or as 2,63 under a comma-decimal
     * locale.
     */
    fun generateErrorProperties(): String {
        var result = ""
        result += java.lang.String.format("================================================================================") + "\n"

        if (!TextUtils.isEmpty(TWXReaderSettings.applicationId())) {
            result += java.lang.String.format("   " + "Project ID" + ": %s", TWXReaderSettings.applicationId()) + "\n"
        }

        appContext?.let { context ->
            result += java.lang.String.format("   " + "App Display Name" + ": %s", TWXReaderSettings.fullAppName(context)) + "\n"
            result += java.lang.String.format("   " + "App Identifier" + ": %s", TWXReaderSettings.appIdentifier(context)) + "\n"
        }

        result += java.lang.String.format("   " + "Twixl Publisher" + ": %s (%s)", TWXReaderSettings.twixlVersion(), TWXReaderSettings.twixlBuild()) + "\n"
        result += java.lang.String.format("   " + "Android Version" + ": %s", TWXReaderSettings.androidVersion()) + "\n"

        if (!TextUtils.isEmpty(TWXReaderSettings.appBuildType())) {
            result += java.lang.String.format("   " + "Build Type" + ": %s", TWXReaderSettings.appBuildType()) + "\n"
        }
        if (!TextUtils.isEmpty(TWXReaderSettings.environment())) {
            result += java.lang.String.format("   " + "Environment" + ": %s", TWXReaderSettings.environment()) + "\n"
        }
        result += java.lang.String.format("   " + "Reviewer Mode" + ": %s", TWXReaderSettings.isReviewerMode()) + "\n"
        result += java.lang.String.format("   " + "Scanned App" + ": %s", TWXReaderSettings.isIsScannedApp()) + "\n"

        result += java.lang.String.format("================================================================================") + "\n"

        appContext?.let { context ->
            result += java.lang.String.format("   " + "Device UUID" + ": %s", TWXDeviceKit.getUUID(context)) + "\n"
        }

        result += java.lang.String.format("   " + "Device Model" + ": %s | %s", Build.MANUFACTURER, Build.MODEL) + "\n"

        // Screen size is the portrait size in scaled pixels, e.g. 1080 x 2400 px at density 2.625
        // gives 411 x 914.
        appContext?.let { context ->
            result += java.lang.String.format(
                "   " + "Screen Size" + ": %d x %d sp",
                TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context),
                TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context)
            ) + "\n"
            result += java.lang.String.format("   " + "Screen Density" + ": %.2f", TWXPixelKit.getDensity(context)) + "\n"
        }

        result += java.lang.String.format("   " + "Device Language" + ": %s", Locale.getDefault().language) + "\n"
        return result
    }

    fun generateMSAppCenterCrash() {
        // Always throws, which produces a crash report on demand.
        throw RuntimeException("This is a test crash")
    }

    fun setUpMsAppCenterCrash(application: Application) {
        // Starts App Center with the secret from settings and only the Crashes service, then
        // installs a new listener and sets the project id as the user id on reports.
        AppCenter.start(application, TWXReaderSettings.appCenterSecret(), Crashes::class.java)
        Crashes.setListener(getCrashesListener())
        AppCenter.setUserId(TWXReaderSettings.applicationId())
    }
}
