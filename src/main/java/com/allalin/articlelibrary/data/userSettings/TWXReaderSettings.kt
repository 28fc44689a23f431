/*
 * Supplies the values the app is built with, read once and lazily from the classpath resource
 * /reader.properties on the first lookup. value() checks a "reader."-prefixed system property
 * before the file. Typed accessors parse these strings: booleans are true only for "true" in any
 * case, numbers fall back to 0 when unparsable, and colours go through TWXColorKit.parseColor. The
 * remaining accessors ask the Context's package manager, application info or file system.
 */
package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.os.Build
import android.os.StatFs
import com.allalin.articlelibrary.kits.TWXColorKit
import java.util.Properties
import kotlin.jvm.JvmStatic

/**
 * The values the app is built with, from reader.properties; a system property "reader.<key>"
 * overrides one, so that a run can point the app at another server.
 */
object TWXReaderSettings {

    private val settings: Properties by lazy {
        Properties().apply {
            // If the resource is missing, the Properties stay empty and every key reads as "".
            TWXReaderSettings::class.java.getResourceAsStream("/reader.properties")?.use { load(it) }
        }
    }

    private fun value(key: String): String {
        // For key "apiUrl", a system property "reader.apiUrl" wins; otherwise the file's apiUrl,
        // otherwise "".
        return System.getProperty("reader.$key") ?: settings.getProperty(key, "")
    }

    @JvmStatic
    fun applicationId(): String = value("applicationId")

    @JvmStatic
    fun apiUrl(): String = value("apiUrl")

    @JvmStatic
    fun appIdentifier(context: Context): String = context.packageName

    @JvmStatic
    fun appVersion(context: Context): String {
        return try {
            // A null versionName or any failure of the package lookup gives "".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic
    fun appName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * The name and version joined by one space; an empty version leaves a trailing space.
     */
    @JvmStatic
    fun fullAppName(context: Context): String = appName(context) + " " + appVersion(context)

    /**
     * Bytes of downloaded content that the cache cleanup keeps.
     */
    @JvmStatic
    fun maxCacheSize(context: Context): Long = (value("maxCacheSize").toLongOrNull() ?: 0L) * 1024 * 1024

    /**
     * Bytes still free on the storage that holds the content repository.
     */
    @JvmStatic
    fun maxFreeSpace(context: Context?): Long {
        // Without a context there is no directory to measure, so 0 is returned.
        val dir = context?.filesDir ?: return 0L
        // Free bytes on the file system holding the app's files directory, not a limit on their
        // size.
        return StatFs(dir.path).availableBytes
    }

    @JvmStatic
    fun twixlVersion(): String = value("platformVersion")

    @JvmStatic
    fun twixlBuild(): String = value("platformBuild")

    /**
     * Parses platformBuild, e.g. "1234" gives 1234, while "" or "1.2" gives 0.
     */
    @JvmStatic
    fun twixlVersionAsInt(): Int = value("platformBuild").toIntOrNull() ?: 0

    @JvmStatic
    fun androidVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun appBuildType(): String = value("appBuildType")

    @JvmStatic
    fun environment(): String = value("environment")

    /**
     * toBoolean is true only for "true", ignoring case; "1", "yes" or a missing key give false.
     */
    @JvmStatic
    fun isDebugMode(): Boolean = value("debugMode").toBoolean()

    @JvmStatic
    fun isDeveloperMode(): Boolean = value("developerMode").toBoolean()

    /**
     * The App Center app secret that crash reports go to (TWXCrashKit).
     */
    @JvmStatic
    fun appCenterSecret(): String = value("appCenterSecret")

    @JvmStatic
    fun isReviewerMode(): Boolean = value("reviewerMode").toBoolean()

    @JvmStatic
    fun isIsScannedApp(): Boolean = value("scannedApp").toBoolean()

    @JvmStatic
    fun includeUnpublishedArticles(): Boolean = value("includeUnpublishedArticles").toBoolean()

    @JvmStatic
    fun appTintColor(): Int = TWXColorKit.parseColor(value("appTintColor"))

    @JvmStatic
    fun navBarTintColor(): Int = TWXColorKit.parseColor(value("navBarTintColor"))

    @JvmStatic
    fun navBarForegroundColor(): Int = TWXColorKit.parseColor(value("navBarForegroundColor"))
}
