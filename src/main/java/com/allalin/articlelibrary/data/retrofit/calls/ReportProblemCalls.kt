/*
 * Sends a problem report through the distribution API, and a setup exception reaches the same
 * callback as the call's answer.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

object ReportProblemCalls : TWXRetrofitBase() {

    /**
     * Sends the report with the device's values; the platform answers with its error text when a
     * field is missing.
     */
    @JvmStatic
    fun reportAProblem(activity: Activity?, project: TWXProject?, email: String?, description: String?, supportId: String?,
                       callback: TWXRetroCallback<Void?>) {
        try {
            // Without a project the application's own id selects the API; a null API or call
            // throws at the !! and the catch reports that as a failure.
            val api = getDistributionApi(activity, project?.id ?: TWXReaderSettings.applicationId(), true)!!
            api.reportAProblem(getBaseValues(activity), email, description, supportId)!!.enqueue(TWXCallback(callback))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
