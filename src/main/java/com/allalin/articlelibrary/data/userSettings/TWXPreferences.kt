/*
 * Keeps small per-user values in the app's default SharedPreferences. Each accessor opens that
 * store through preferences(context) and uses one fixed key. Setters write with apply(), which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a write already sees the new value. Purchases are stored as one boolean key per product id.
 */
package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import kotlin.jvm.JvmStatic

/**
 * What the user and the app store on the device between runs.
 */
object TWXPreferences {

    private const val SEND_ANALYTICS_DATA = "send_analytics_data"
    /**
     * Prefixed to the product id to form one key per product, e.g. product "issue12" is stored
     * under "purchase_issue12".
     */
    private const val PURCHASE_PREFIX = "purchase_"
    private const val PUSH_NOTIFICATION_TOKEN = "push_notification_token"
    private const val LAST_REPORT_A_PROBLEM_EMAIL = "last_report_a_problem_email"
    private const val TWIXL_PREVIEW_PUBLICATION = "twixl_preview_publication"
    private const val SETTINGS_CHECKSUM = "settings_checksum"

    private fun preferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Reports true until setSendAnalyticsData has stored false.
     */
    @JvmStatic
    fun sendAnalyticsData(context: Context): Boolean = preferences(context).getBoolean(SEND_ANALYTICS_DATA, true)

    @JvmStatic
    fun setSendAnalyticsData(enabled: Boolean, context: Context) {
        preferences(context).edit().putBoolean(SEND_ANALYTICS_DATA, enabled).apply()
    }

    @JvmStatic
    fun registerPurchase(productId: String, context: Context) {
        preferences(context).edit().putBoolean(PURCHASE_PREFIX + productId, true).apply()
    }

    @JvmStatic
    fun unregisterPurchase(productId: String, context: Context) {
        // Removes the key instead of storing false; isPurchased reads a missing key as false, so
        // both end the same.
        preferences(context).edit().remove(PURCHASE_PREFIX + productId).apply()
    }

    @JvmStatic
    fun isPurchased(productId: String?, context: Context): Boolean {
        // A null product id short-circuits to false without reading the store.
        return productId != null && preferences(context).getBoolean(PURCHASE_PREFIX + productId, false)
    }

    @JvmStatic
    fun pushNotificationToken(context: Context): String? = preferences(context).getString(PUSH_NOTIFICATION_TOKEN, null)

    @JvmStatic
    fun setPushNotificationToken(token: String?, context: Context) {
        // For SharedPreferences, a null value removes the key, so pushNotificationToken then
        // returns null again.
        preferences(context).edit().putString(PUSH_NOTIFICATION_TOKEN, token).apply()
    }

    @JvmStatic
    fun setLastReportAProblemEmail(email: String, context: Context) {
        preferences(context).edit().putString(LAST_REPORT_A_PROBLEM_EMAIL, email).apply()
    }

    @JvmStatic
    fun isTwixlPreviewPublication(context: Context): Boolean = preferences(context).getBoolean(TWIXL_PREVIEW_PUBLICATION, false)

    /**
     * Yields the empty string when no checksum has been stored.
     */
    @JvmStatic
    fun settingsChecksum(context: Context): String = preferences(context).getString(SETTINGS_CHECKSUM, "") ?: ""
}
