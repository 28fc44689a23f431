/*
 * Exercises the report-a-problem form: field validation in normal and reviewer mode, a report the
 * server accepts, and one it refuses. A local server from serve answers every request and records
 * it in requests. The tests search those records to tell whether a report was sent.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.allalin.articlelibrary.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TWXReportAProblemFragmentTest : TWXDialogTestBase() {

    /**
     * The support ID defaults to empty; the normal-mode form hides that field.
     */
    private fun TWXDialogActivity.fill(email: String, description: String, supportId: String = "") {
        view<TextInputEditText>(R.id.report_email).setText(email)
        view<TextInputEditText>(R.id.report_description).setText(description)
        view<TextInputEditText>(R.id.report_support_id).setText(supportId)
    }

    /**
     * Null when the field shows no error.
     */
    private fun TWXDialogActivity.error(id: Int) = view<TextInputEditText>(id).error?.toString()

    @Test
    fun theFormShowsEachMistakeAndSendsNothing() {
        serve(200, "{}")
        val activity = start(1, "to_report_a_problem")
        assertEquals(View.GONE, activity.view<View>(R.id.report_support_id).visibility)
        // "reader@" fails the address check, and the three-letter description is refused with the
        // description_empty message.
        activity.fill("reader@", "abc")
        activity.click(R.id.report_send)
        assertEquals(app.getString(R.string.report_a_problem_error_email_address_invalid), activity.error(R.id.report_email))
        assertEquals(app.getString(R.string.report_a_problem_error_description_empty), activity.error(R.id.report_description))

        // Reviewer mode also checks the support ID: "12a4" is refused while the email and the
        // description pass.
        System.setProperty("reader.reviewerMode", "true")
        val reviewer = start(1, "to_report_a_problem")
        reviewer.fill("reader@example.test", "It crashes", "12a4")
        reviewer.click(R.id.report_send)
        assertNull(reviewer.error(R.id.report_email))
        assertNull(reviewer.error(R.id.report_description))
        assertEquals(app.getString(R.string.report_a_problem_support_ticket_id), reviewer.error(R.id.report_support_id))
        // Gives a background send time to reach the server before checking that none did.
        Thread.sleep(200); idle()
        assertTrue(requests.none { it.contains("report-problem") })
    }

    @Test
    fun aGoodReportIsSentAndTheThanksCloseTheScreen() {
        serve(200, "{}")
        val activity = start(1, "to_report_a_problem")
        activity.fill("reader@example.test", "The pages stay blank")
        activity.click(R.id.report_send)
        waitFor("the thanks") { alertMessage() == app.getString(R.string.report_a_problem_thanks) }
        // The trailing space ends the path, and the address arrives URL-encoded, with @ as %40.
        assertTrue(requests.any { it.startsWith("/apps/p1/report-problem ") && it.contains("email=reader%40example.test") })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the thanks dialog's button handler finish the activity.
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedReportShowsThePlatformsErrorAndStopsTheSpinner() {
        serve(500, """{"error":"Unknown app"}""")
        val activity = start(1, "to_report_a_problem")
        activity.fill("reader@example.test", "The pages stay blank")
        activity.click(R.id.report_send)
        waitFor("the error") { activity.view<TextView>(R.id.report_call_error).visibility == View.VISIBLE }
        // The shown message is the error field of the refused reply's JSON.
        assertEquals("Unknown app", activity.view<TextView>(R.id.report_call_error).text)
        assertEquals(View.GONE, activity.view<View>(R.id.report_progress).visibility)
        assertFalse(activity.isFinishing)
    }
}
