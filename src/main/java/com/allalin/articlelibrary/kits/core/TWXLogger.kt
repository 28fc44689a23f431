/*
 * Keeps one app-wide log that goes both to Android logcat and to an appended text file in the
 * app's files directory. performStartupTasks must run first. It sets the file path and the package
 * prefix that is removed from tags, and until it runs, entries reach logcat only. Every info, warn
 * and error entry goes through logToFile. logToFile creates the file lazily, deletes it once it
 * passes the size limit, and shares one buffered writer with flush. Any write or flush failure
 * sets that writer to null, so the next entry opens a fresh one. logText flushes first and then
 * reads the whole file back.
 */
package com.allalin.articlelibrary.kits.core

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.android.billingclient.api.BillingClient
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.JvmStatic

object TWXLogger {

    /**
     * Package prefix removed from logcat tags by getTag; it is set in performStartupTasks.
     */
    private var appIdentifier: String? = null
    private var logPath: String? = null
    /**
     * Shared append-mode writer; null means logToFile opens a new one on its next entry.
     */
    private var writer: BufferedWriter? = null
    /**
     * Built from logPath on the first file write, not at startup.
     */
    private var logFile: File? = null

    //<editor-fold desc="PUBLIC LOG METHODS">
    @JvmStatic
    fun debug(message: String?) {
        // Debug entries appear only in debug mode and only in logcat; they are never written to
        // the file.
        if (TWXDebugKit.isDebugMode()) {
            val tag = getTag()
            Log.d(tag, message!!)
        }
    }

    /**
     * The message is formatted with the English locale before the debug-mode check runs, and a
     * null message throws from the !! operator.
     */
    @JvmStatic
    fun debug(message: String?, vararg params: Any?) = debug(String.format(Locale.ENGLISH, message!!, *params))

    @JvmStatic
    fun error(e: Exception?) {
        error(formatException(e))
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(getTag(), message)

        // The crash report ID is added only to the file entry, so logcat shows the bare message
        // while the file shows the ID line followed by it.
        val reportId: String? = TWXCrashKit.msAppCenterErrorReportId
        if (reportId != null) {
            logToFile("ERROR", "MS App Center Report ID: $reportId\n$message")
        }
        else {
            logToFile("ERROR", message)
        }
    }

    @JvmStatic
    fun error(message: String, e: Exception?) {
        // Writes two separate entries, each with its own timestamp. A null exception formats to an
        // empty string, which logToFile skips.
        error(message)
        error(formatException(e))
    }

    @JvmStatic
    fun error(message: String, e: Throwable?) {
        error(message)
        error(formatThrowable(e))
    }

    @JvmStatic
    fun error(message: String?, vararg params: Any?) = error(String.format(Locale.ENGLISH, message!!, *params))

    @JvmStatic
    fun flush() {
        if (writer != null) {
            try {
                writer!!.flush()
            }
            catch (e: IOException) {
                // Clearing the writer makes the next logToFile call reopen the file.
                writer = null
                if (TWXDebugKit.isDebugMode()) {
                    // In debug mode the failure is rethrown; when flush is called from logToFile,
                    // that RuntimeException is caught there by its Exception handler.
                    throw RuntimeException(e)
                }
                Log.e("TWXLogger", "Unable to flush the logfile.", e)
            }
        }
    }

    @JvmStatic
    val logText: String
        get() {
            var logText: String
            try {
                // Flushing first makes buffered lines part of the read. If nothing has been
                // written yet, logFile is null, the !! throws, and the catch returns an empty
                // string.
                flush()
                logText = TWXFileKit.readTextFile(logFile!!.absolutePath)
            }
            catch (e: Exception) {
                Log.e("TWXLogger", "Failed to get log text.", e)
                logText = ""
            }
            return logText
        }

    @JvmStatic
    fun info(message: String) {
        Log.i(getTag(), message)
        logToFile("INFO ", message)
    }

    @JvmStatic
    fun info(message: String?, vararg params: Any?) = info(String.format(Locale.ENGLISH, message!!, *params))

    @JvmStatic
    fun paywallLog(message: String, code: Int) {
        // Only OK and ITEM_ALREADY_OWNED are logged as info; every other response code, including
        // unknown ones, is logged as an error with the code in the text.
        when (code) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                error("$message (code: $code) FEATURE NOT SUPPORTED")
                error("$message (code: $code)")
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                error("$message (code: $code) SERVICE DISCONNECTED")
            }
            BillingClient.BillingResponseCode.OK -> {
                info("$message (code: $code) SUCCESS")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                error("$message (code: $code) USER CANCELED")
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                error("$message (code: $code) SERVICE UNAVAILABLE")
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                error("$message (code: $code) BILLING UNAVAILABLE")
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                error("$message (code: $code) ITEM UNAVAILABLE")
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                error("$message (code: $code) DEVELOPER ERROR")
            }
            BillingClient.BillingResponseCode.ERROR -> {
                error("$message (code: $code) ERROR")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                info("$message (code: $code) ITEM ALREADY OWNED")
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                error("$message (code: $code) ITEM NOT OWNED")
            }
            else -> {
                error("$message (code: $code)")
            }
        }
    }

    @JvmStatic
    fun performStartupTasks(context: Context) {
        // Until this runs, logPath is null and logToFile writes nothing, so entries logged earlier
        // appear only in logcat.
        logPath = context.filesDir.toString() + "/twixl-reader.log"
        appIdentifier = TWXReaderSettings.appIdentifier(context)
    }

    @JvmStatic
    fun warn(message: String) {
        Log.w(getTag(), message)
        logToFile("WARN ", message)
    }

    @JvmStatic
    fun warn(message: String?, vararg params: Any?) = warn(String.format(Locale.ENGLISH, message!!, *params))
    //</editor-fold>

    fun formatException(e: Exception?): String {
        // Returns an empty string for null; otherwise returns the full printStackTrace text,
        // including any cause chain.
        var result = ""
        if (e != null) {
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                result = sw.toString()
            }
            catch (exc: Exception) {
                // Ignore
            }
        }
        return result
    }

    //<editor-fold desc="PRIVATE HELPER METHODS">
    private fun formatThrowable(e: Throwable?): String {
        // Same as formatException but accepts any Throwable, so errors that are not Exceptions can
        // also be logged with a stack trace.
        var result = ""
        if (e != null) {
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                result = sw.toString()
            }
            catch (exc: Exception) {
                // Ignore
            }
        }
        return result
    }

    private fun getDateTimeStamp(): String {
        val cal = Calendar.getInstance()
        val stamp = cal.time
        // Uses a 24-hour clock in the device's default time zone, with a new formatter on each
        // call.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        return simpleDateFormat.format(stamp)
    }

    private fun getTag(): String {
        // Frame 0 is getTag and frame 1 is the TWXLogger method that called it. For example, with
        // appIdentifier "a.b" and calling class "a.b.ui.Reader", the tag becomes "ui.Reader".
        val stackTraceElement = Throwable().stackTrace[2]
        val className = stackTraceElement.className
        return className.replace(appIdentifier + ".", "")
    }

    private fun logToFile(logLevel: String, logMessage: String) {
        try {
            // Empty messages are dropped, including the empty text that formatException returns
            // for a null exception.
            if (TextUtils.isEmpty(logMessage)) {
                return
            }

            if (logFile == null && logPath != null) {
                logFile = File(logPath!!)
            }

            if (logFile != null) {
                if (logFile!!.exists()) {
                    // The limit is 1,000,000 bytes. Once it is exceeded, the whole file is deleted
                    // and logging restarts in an empty file, with no older copy kept.
                    val maxLogSize: Long = 1000 * 1000
                    if (logFile!!.length() > maxLogSize) {
                        logFile!!.delete() // Delete it so it starts empty
                        // The old writer points at the deleted file, so it is closed and a new one
                        // is opened below.
                        writer?.close()
                        writer = null
                    }
                }

                // Create log file if it doesn't exist
                if (!logFile!!.exists()) {
                    logFile!!.createNewFile()
                    // Whenever the file has to be created again, a new writer is opened for it
                    // below.
                    writer = null
                }

                // Start a new writer if it failed previously
                if (writer == null) {
                    // Append mode keeps lines from earlier app runs until the size limit is
                    // reached.
                    writer = BufferedWriter(FileWriter(logFile, true))
                }

                // Produces "timestamp | LEVEL | message" ending in CRLF. The %1s width only sets a
                // minimum of one character, so values are not padded; the five-character level
                // strings ("INFO ", "WARN ", "ERROR") keep the columns aligned.
                writer!!.write(String.format(Locale.ENGLISH, "%1s | %2s | %3s\r\n", getDateTimeStamp(), logLevel, logMessage))
                // Flushing after every line puts the entry on disk before the method returns.
                flush()
            }
        }
        catch (e: IOException) {
            // On any failure the writer is cleared and the next call tries again with a new one.
            writer = null
            Log.e("TWXLogger", "Unable to flush the logfile.", e)
        }
        catch (e: Exception) {
            writer = null
            Log.e("TWXLogger", Log.getStackTraceString(e))
        }
    }
    //</editor-fold>

}
