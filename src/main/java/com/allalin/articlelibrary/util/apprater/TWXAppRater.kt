/*
 * Counts launches for projects that ask for a store rating and, once both limits are met, shows a
 * rate, later or never dialog. The launch count, the first launch time and the never-again flag
 * live in the default shared preferences. Rating or declining sets the flag, which ends all
 * counting, while later restarts both the count and the clock.
 */
package com.allalin.articlelibrary.util.apprater

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXProject
import kotlin.jvm.JvmStatic

/**
 * Asks once, after some launches over a few days, whether the reader wants to rate the app in
 * the store, for projects that want it (promptForAppStoreRating).
 */
object TWXAppRater {

    private const val LAUNCHES_UNTIL_PROMPT = 5
    private const val DAYS_UNTIL_PROMPT = 3
    private const val LAUNCH_COUNT = "app_rater_launch_count"
    private const val FIRST_LAUNCH = "app_rater_first_launch"
    private const val DONT_SHOW_AGAIN = "app_rater_dont_show_again"

    @JvmStatic
    fun configureWithProject(project: TWXProject?, context: Context) {
        if (project == null || !project.promptForAppStoreRating) {
            return
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false)) {
            return
        }
        val launches = preferences.getInt(LAUNCH_COUNT, 0) + 1
        // A stored 0 means no first launch has been recorded yet, so the current time is taken and
        // saved, and the three days run from this launch.
        val firstLaunch = preferences.getLong(FIRST_LAUNCH, 0L).takeIf { it > 0 } ?: System.currentTimeMillis()
        preferences.edit().putInt(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).apply()

        // The limit is 3 × 86,400,000 = 259,200,000 ms; an Int times the Long DAY_IN_MILLIS gives
        // a Long, so nothing overflows.
        val waited = System.currentTimeMillis() - firstLaunch >= DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS
        // The count is saved before this check, so a launch from a non-Activity context still
        // counts. For example, a fifth launch on the fourth day shows the dialog, while a sixth
        // launch on the second day does not.
        if (launches >= LAUNCHES_UNTIL_PROMPT && waited && context is Activity) {
            AlertDialog.Builder(context)
                    .setTitle(R.string.app_rater_title)
                    .setMessage(R.string.app_rater_message)
                    .setPositiveButton(R.string.app_rater_rate) { _, _ ->
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply()
                        // The flag was set just before, so the dialog does not return even if the
                        // reader leaves the store without rating.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
                    }
                    .setNeutralButton(R.string.app_rater_later) { _, _ ->
                        preferences.edit().putInt(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply()
                    }
                    .setNegativeButton(R.string.app_rater_never) { _, _ ->
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply()
                    }
                    .show()
        }
    }
}
