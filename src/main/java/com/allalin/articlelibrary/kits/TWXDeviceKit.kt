/*
 * Reads device facts: display size and density, form factor, installer package, a per-install
 * identifier and the install date. Screen sizes come from the real metrics of the context's
 * display. Taking the min and max of the two sides turns them into portrait width and height, and
 * dividing by the cached density turns those into scaled pixels; twxDeviceType sorts the portrait
 * pixel sizes into buckets. Shared state is the density cache, filled on the first getDensity
 * call, and the "uuid" preference written by getUUID. Failed display, installer and install-date
 * lookups give 0, null or an empty string.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.appcompat.R
import androidx.preference.PreferenceManager
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object TWXDeviceKit {

    /**
     * Cached density; 0 means not read yet. Once set it is never refreshed, so a later density
     * change is not picked up.
     */
    private var density = 0f
    private val statusBarHeight = -1
    private val navigationBarHeight = -1

    @JvmStatic
    fun getActionBarHeight(context: Context): Int {
        // Fallback returned when the resource lookup or the conversion throws.
        var actionBarHeight = 64
        try {
            val resources = context.resources
            // Material default action bar height in device pixels, which
            // TWXPixelKit.deviceToScaledPixel then converts.
            actionBarHeight = resources.getDimension(R.dimen.abc_action_bar_default_height_material).toInt()
            actionBarHeight = TWXPixelKit.deviceToScaledPixel(actionBarHeight, context)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }

        return actionBarHeight
    }

    @JvmStatic
    fun getDensity(context: Context): Float {
        if (density == 0f) {
            val resources = context.resources
            val metrics = resources.displayMetrics
            density = metrics.density
        }

        return density
    }

    private fun getDisplay(context: Context): Display? {
        try {
            // From API 30, Context.getDisplay throws for a context not tied to a display, such as
            // the application context; the catch turns that into null, and the screen getters then
            // return 0.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) context.display
            else (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        } catch (e: Exception) {
            TWXLogger.error(e)
            return null
        }
    }

    @JvmStatic
    fun getDistributionInfo(context: Context): String {
        try {
            val installerPackageName = getInstallerPackageName(context)
            // A null installer name makes !! throw, and the empty catch swallows it, so null,
            // empty and failing lookups all return an empty string.
            if (installerPackageName!!.isNotEmpty()) {
                return installerPackageName
            }
        } catch (throwable: Throwable) {
        }

        return ""
    }

    private fun getInstallerPackageName(context: Context): String? {
        val packageName = context.packageName
        // From API 30, getInstallSourceInfo is used, which throws NameNotFoundException for an
        // unknown package; older levels use getInstallerPackageName.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = context.packageManager.getInstallSourceInfo(packageName)
            info.installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(packageName)
        }
    }

    @JvmStatic
    fun getScreenHeight(context: Context): Int {
        val display = getDisplay(context)

        return if (display != null) {
            val screenMetrics = DisplayMetrics()
            // Real metrics include system bar areas, so this is the full pixel height for the
            // current rotation.
            display.getRealMetrics(screenMetrics)
            screenMetrics.heightPixels
        } else {
            0
        }
    }

    fun getScreenHeightPortrait(context: Context): Int {
        // Taking the larger side gives the portrait height whatever the rotation, e.g. landscape
        // 2400 x 1080 gives 2400.
        return Math.max(getScreenWidth(context), getScreenHeight(context))
    }

    @JvmStatic
    fun getScreenHeightPortraitAsScaledPixels(context: Context): Int {
        // Truncates after dividing by density: 2400 px at density 2.625 gives 914.
        return (getScreenHeightPortrait(context) / getDensity(context)).toInt()
    }

    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        val display = getDisplay(context)

        return if (display != null) {
            val screenMetrics = DisplayMetrics()
            display.getRealMetrics(screenMetrics)
            screenMetrics.widthPixels
        } else {
            0
        }
    }

    fun getScreenWidthPortrait(context: Context): Int {
        return Math.min(getScreenWidth(context), getScreenHeight(context))
    }

    @JvmStatic
    fun getScreenWidthPortraitAsScaledPixels(context: Context): Int {
        return (getScreenWidthPortrait(context) / getDensity(context)).toInt()
    }

    @JvmStatic
    fun getUUID(c: Context): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(c)
        // Computed once per install, then read back from the "uuid" preference.
        var installId = sp.getString("uuid", "")

        if (TextUtils.isEmpty(installId)) {
            val editor = sp.edit()
            val androidId = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
            val packageName = c.packageName
            // MD5 of ANDROID_ID followed by the package name, so two apps on one device get
            // different ids; install_date is stored alongside in epoch seconds.
            installId = md5(androidId + packageName)
            editor.putString("uuid", installId)
            editor.putLong("install_date", System.currentTimeMillis() / 1000)
            editor.apply()
        }

        return installId
    }


    @JvmStatic
    fun isPhone(context: Context): Boolean {
        return !isTablet(context)
    }

    @JvmStatic
    fun isPortrait(context: Context): Boolean {
        val resources = context.resources
        return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun isTablet(context: Context): Boolean {
        // Comes from the isTablet boolean resource, so resource qualifiers decide it; isPhone is
        // its negation.
        return context.resources.getBoolean(com.allalin.articlelibrary.R.bool.isTablet)
    }

    @JvmStatic
    fun isTelephonyEnabled(context: Context): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // True only when the SIM is ready, not merely when telephony hardware exists.
        return telephonyManager.simState == TelephonyManager.SIM_STATE_READY

    }

    private fun md5(input: String): String? {
        try {
            val digest = MessageDigest.getInstance("MD5")
            val messageDigest = digest.digest(input.toByteArray())

            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Each of the 16 digest bytes becomes two hex digits, so the result is 32
                // lowercase characters; %X prints a negative Byte as its unsigned value, e.g. -1
                // as FF.
                hexString.append(String.format(Locale.ENGLISH, "%02X", aMessageDigest))
            }
            return hexString.toString().lowercase()

        } catch (e: NoSuchAlgorithmException) {
            TWXLogger.error(e)
            return null
        }

    }

    @JvmStatic
    fun twxDeviceModel(): String {
        return Build.MANUFACTURER + " " + Build.MODEL
    }

    @JvmStatic
    fun twxDeviceType(context: Context): String {
        val screenWidth = TWXDeviceKit.getScreenWidthPortrait(context)
        val screenHeight = TWXDeviceKit.getScreenHeightPortrait(context)
        return if (isTablet(context)) {
            // Uses portrait pixel sizes: a tablet of at least 800 x 1280 is android10, any smaller
            // tablet is android7.
            if (screenWidth >= 800 && screenHeight >= 1280) {
                "android10"
            } else {
                "android7"
            }
        } else {
            // Both sides must reach a bucket's minimum: 1080 x 2340 gives phone_l, 720 x 1280
            // gives phone_m, 480 x 800 gives phone_s.
            if (screenWidth >= 1080 && screenHeight >= 1920) {
                "phone_l"
            } else if (screenWidth >= 720 && screenHeight >= 1280) {
                "phone_m"
            } else {
                "phone_s"
            }
        }
    }

    @JvmStatic
    fun twxInstallDate(context: Context): String {
        try {
            val firstInstallTime: Long = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            // firstInstallTime is in milliseconds; dividing by 1000 gives epoch seconds as a
            // decimal string, and any failure returns an empty string.
            return "" + firstInstallTime / 1000
        } catch (e: Exception) {
            TWXLogger.error("Failed to get install date", e)
        }
        return ""
    }
}
