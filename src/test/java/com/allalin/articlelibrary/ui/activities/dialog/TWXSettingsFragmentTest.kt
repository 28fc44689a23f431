/*
 * Checks the settings screen of the dialog activity: its texts, the pages its entries push and
 * pop, and the debug tools that the reader.debugMode system property reveals. Each page is a
 * fragment that back pops, and back on the settings screen finishes the activity. Files written by
 * the exports are read from the app's external files folder.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXPaywallFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXReportAProblemFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXSettingsFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXWebViewFragment
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class TWXSettingsFragmentTest : TWXDialogTestBase() {

    /**
     * The web view fragment's root view is the WebView itself; its shadow records the last loaded
     * URL.
     */
    private fun TWXDialogActivity.shownUrl() = shadowOf((fragment as TWXWebViewFragment).requireView() as android.webkit.WebView).lastLoadedUrl

    @Test
    fun settingsShowTheVersionAndOpenTheirPages() {
        val activity = start(0, "to_settings")
        assertTrue(activity.view<TextView>(R.id.settings_version).text.startsWith("Reader"))
        assertTrue(activity.view<TextView>(R.id.settings_copyright).text.contains("${Calendar.getInstance()[Calendar.YEAR]}"))
        assertEquals("Our privacy", activity.view<TextView>(R.id.settings_privacy_policy).text)
        assertEquals(View.GONE, activity.view<View>(R.id.settings_debug).visibility)

        activity.click(R.id.settings_privacy_policy)
        assertEquals("https://example.test/privacy", activity.shownUrl())
        // Back pops the pushed page; idle lets the transaction finish before the next click.
        activity.onBackPressed(); idle()
        activity.click(R.id.settings_support_site)
        assertEquals("https://api.example/redirect/help", activity.shownUrl())
        activity.onBackPressed(); idle()
        activity.click(R.id.settings_report_a_problem)
        assertTrue(activity.fragment is TWXReportAProblemFragment)
        activity.onBackPressed(); idle()
        activity.click(R.id.settings_subscriptions)
        val paywall = activity.fragment as TWXPaywallFragment
        // The subscriptions entry opens the paywall with type 2 and no restore button.
        assertEquals(2, paywall.requireArguments().getInt("paywall_type"))
        assertFalse(paywall.requireArguments().getBoolean("displayPaywallRestoreButton"))
        activity.onBackPressed(); idle()
        assertTrue(activity.fragment is TWXSettingsFragment)
        activity.onBackPressed(); idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsToolsCleanExportAndSwitchAnalytics() {
        System.setProperty("reader.debugMode", "true")
        val activity = start(0, "to_settings")
        assertEquals(View.VISIBLE, activity.view<View>(R.id.settings_debug).visibility)
        // The export copies the database file, so the file must exist first.
        waitFor("the database") { File(TWXDatabaseHelper.getDatabasePath(app)).exists() }

        val analytics = activity.view<SwitchCompat>(R.id.settings_analytics)
        assertTrue(analytics.isChecked)
        analytics.performClick()
        // One click turns analytics off in the stored preferences.
        assertFalse(TWXPreferences.sendAnalyticsData(app))

        activity.click(R.id.settings_export_database)
        // The export starts a chooser that wraps a share intent; the share intent's stream URI
        // comes from the file provider authority.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.allalin.twixlreader.provider", uri.authority)
        // Equal lengths show that the whole database was copied to temp.sqlite.
        assertEquals(File(TWXDatabaseHelper.getDatabasePath(app)).length(), File(app.getExternalFilesDir(null), "temp.sqlite").length())

        File(app.filesDir, "notes.txt").writeText("kept")
        activity.click(R.id.settings_export_cache)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        ZipFile(File(app.getExternalFilesDir(null), "cache.zip")).use { zip ->
            assertTrue(zip.entries().toList().any { it.name.endsWith("files/notes.txt") })
        }

        activity.click(R.id.settings_clean_cache)
        // Cleaning ends with the spinner hidden.
        assertEquals(View.GONE, activity.view<View>(R.id.settings_progress).visibility)
        // Bound hidden again, the hidden spinner stays hidden.
        TWXBaseViewModel.setVisibility(activity.view(R.id.settings_progress), View.GONE)
        assertEquals(View.GONE, activity.view<View>(R.id.settings_progress).visibility)
        activity.click(R.id.settings_disk_usage)
        // Disk usage is reported in an alert; only its presence is checked.
        assertTrue(alertMessage() != null)
    }

    @Test
    fun registeringATestDeviceTellsThePlatform() {
        System.setProperty("reader.debugMode", "true")
        serve(200, """{"result":"ok"}""")
        val activity = start(0, "to_settings")
        activity.click(R.id.settings_register_test_device)
        waitFor("the answer") { alertMessage() == app.getString(R.string.settings_register_test_device_success) }
        // The recorded request starts with the path and a space, so this matches the test-device
        // path under /apps/p1 exactly.
        assertTrue(requests.any { it.startsWith("/apps/p1/test-device ") })
        // The spinner is hidden again once the answer arrives.
        assertEquals(View.GONE, activity.view<View>(R.id.settings_progress).visibility)
    }
}
