/*
 * Shows a full-screen error page whose message comes from the launching intent. Its single button
 * either opens the report-a-problem screen or goes back. When JSON parsing is allowed and the
 * message is a JSON object with an "error" key, only that value is shown. Database errors are
 * shown as an alert carrying the exception's message.
 */
package com.allalin.articlelibrary.ui.activities.error

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TWXErrorActivity : TWXBaseActivity() {
    private var context: Context? = null
    /**
     * Returns true for a non-empty string that parses as either a JSON object or a JSON array, and
     * false for empty text or anything that parses as neither.
     */
    private fun isJSONValid(test: String): Boolean {
        if (!TextUtils.isEmpty(test)) {
            try {
                JSONObject(test)
            } catch (ex: JSONException) {
                // The text may also be a valid JSON array
                try {
                    JSONArray(test)
                } catch (ex1: JSONException) {
                    return false
                }
            }
            return true
        } else {
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this

        // Hide tools
        hideNavigationTools()

        // Get extra arguments from intent
        val showReportAProblem: Boolean = intent.getBooleanExtra(SHOW_REPORT_A_PROBLEM, true)
        var errorMessage: String? = intent.getStringExtra("errorMesssage")
        val parseJson = intent.getBooleanExtra(ALLOW_JSON_ERROR_MESSAGE, true)

        // Extract json as string from json
        if (parseJson && errorMessage != null && isJSONValid(errorMessage)) {
            try {
                val jsonObject = JSONObject(errorMessage)
                if (jsonObject.has("error")) {
                    errorMessage = jsonObject.getString("error")
                }
            } catch (e: JSONException) {
            }
        }

        // Root container
        val containerParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // The whole page is built in code as a white RelativeLayout holding one error view, with
        // no layout resource.
        val container: RelativeLayout = RelativeLayout(context)
        container.setBackgroundColor(Color.WHITE)

        // Error text
        if (showReportAProblem) {
            container.addView(TWXErrorWithButtonView(this.context!!, translate(R.string.error_view_title),
                    errorMessage, translate(R.string.report_a_problem_report_button_title),
                    object : TWXCallback {
                        override fun callback() {
                            // Passes null for the first three arguments, so the report screen
                            // opens without a project.
                            TWXNavigator.navigateToReportAProblemForProject(null, null, null, this@TWXErrorActivity)
                        }
                    }), containerParams)
        } else {
            container.addView(TWXErrorWithButtonView(this.context!!, translate(R.string.error_view_title),
                    errorMessage, translate(R.string.back_button),
                    object : TWXCallback {
                        override fun callback() {
                            // Uses the normal back handling of the activity, so the button behaves
                            // like the system back key.
                            this@TWXErrorActivity.onBackPressed()
                        }
                    }), containerParams)
        }

        setContentView(container, containerParams)
    }

    override fun onDatabaseError(exception: Exception?) {
        // The exception must be non-null, or the !! throws.
        TWXAlerter.showError(exception!!.message, context)
    }

    companion object {
        /**
         * Intent extra keys read in onCreate; the error text itself is read under a separate
         * literal key.
         */
        const val SHOW_REPORT_A_PROBLEM = "com.twixl.SHOW_REPORT_A_PROBLEM"
        const val ALLOW_JSON_ERROR_MESSAGE = "com.twixl.ALLOW_JSON_ERROR_MESSAGE"
    }
}
