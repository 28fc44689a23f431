/*
 * Stores analytics events as JSON rows in the Room database and later uploads them in one batch.
 * The tracking methods fill a Bundle with view or session fields, and logEvent merges that Bundle
 * with an entitlement token into a JSON row tagged with the event name and provider class.
 * dispatch tags the pending rows with a fresh session id, groups them by event key into one JSON
 * body and posts it. Success deletes those rows, and failure clears the id so a later dispatch
 * sends them again. The device UUID lookup needs a context, so setContext has to come first.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Bundle

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.categories.TWXUUID

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import needle.Needle

class TWXPlatformAnalyticsProvider(val database: TWXDatabase) : TWXAnalyticsProvider {
    private var context: Context? = null
    /**
     * Replaced by every session and tracking call, and read by stopSessionForProject to get the
     * session's entitlement token.
     */
    private var project: TWXProject? = null

    /**
     * Parameters of the most recent "views" event, which signin and signout log again.
     */
    private var lastViewBundle: Bundle? = null

    override fun setContext(context: Context?) {
        this.context = context
    }

    private fun logEvent(eventName: String, eventParameters: Bundle, entitlementToken: String?) {
        // The view logged last is kept so that signin and signout can log it again under the new
        // entitlement token.
        if (eventName == "views") synchronized (this) {
            this.lastViewBundle = eventParameters
        }

        val json = JSONObject()

        // The token goes in before the bundle keys, so a bundle key "entitlement_token" overwrites
        // it; org.json's put with a null value leaves the key out.
        try {
            json.put("entitlement_token", entitlementToken)
        } catch (e: JSONException) {
            TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e)
        }

        for (key in eventParameters.keySet()) {
            try {
                // A value that JSONObject rejects is logged and skipped, and the other keys are
                // still kept.
                json.put(key, eventParameters.get(key))
            } catch (e: JSONException) {
                TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e)
            }
        }

        // When the database is locked, the event is dropped without a log entry.
        try {
            val d = TWXAnalyticsData()
            d.json = json.toString()
            d.event = eventName
            d.provider = javaClass.name
            database.analyticsData()!!.insert(d)
        } catch (e: SQLiteDatabaseLockedException) {}


    }

    override fun dispatch() {
        try {
            val jsonBody = JSONObject()

            // Rows inserted after updateSessionId below have no session id and wait for the next
            // dispatch.
            val keys = database.analyticsData()!!.eventKeys

            // Tag all pending rows with a new session id so only they are sent and later deleted or released
            val sessionID = TWXUUID.UUIDString()
            database.analyticsData()!!.updateSessionId(sessionID)

            // If nothing is pending, no request is made.
            if (database.analyticsData()!!.getCountThatHaveSessionId(sessionID) > 0) {
                val builder = StringBuilder()
                for (key in keys!!) {
                    val array = JSONArray()
                    val data = database.analyticsData()!!.getAnalyticsDataByEvent(key, sessionID)!!
                    for (d in data) {
                        try {
                            // A row whose JSON fails to parse is left out of the body but is still
                            // deleted on success, because deletion goes by session id.
                            array.put(JSONObject(d!!.json!!))
                        } catch (e: JSONException) {
                            TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e)
                        }

                    }
                    // Builds a log summary such as "3 views, 1 sessions, ".
                    builder.append(data.size).append(" ").append(key).append(", ")
                    try {
                        jsonBody.put(key!!, array)
                    } catch (e: JSONException) {
                        TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e)
                    }

                }

                TWXLogger.info("[TwixlAnalytics] Twixl: Dispatching Analytics: $builder($sessionID)")
                // Both callbacks move their database work onto a background thread through Needle.
                AnalyticsCalls.analyticsCall(context, TWXReaderSettings.applicationId(),
                        jsonBody, object : TWXRetroCallback<Any>() {
                    override fun onFailure(e: Throwable?) {
                        TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + e!!.message + " ($sessionID)")
                        Needle.onBackgroundThread().execute {
                            try {
                                // Clearing the id puts these rows back in the pending pool for the
                                // next dispatch.
                                database.analyticsData()!!.clearSessionId(sessionID)
                            } catch (ex: SQLiteDatabaseLockedException) {
                                TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + ex.message + " ($sessionID)")
                            }
                        }

                    }

                    override fun onResponse(response: Int, body: Any?) {
                        Needle.onBackgroundThread().execute {
                            try {
                                // Only this batch is deleted, so events logged while the upload
                                // was in flight survive.
                                database.analyticsData()!!.deleteBySessionId(sessionID)
                            } catch (ex: SQLiteDatabaseLockedException) {
                                TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + ex.message + " ($sessionID)")
                            }
                        }

                    }
                })
            }
        } catch (e: SQLiteDatabaseLockedException) {
            TWXLogger.error("Database is locked, skipping dispatch for now")
        }

    }

    override fun signinWithEntitlementToken(entitlementToken: String?, project: TWXProject?) {
        this.project = project
        if (lastViewBundle != null) {
            // logEvent stores the clone as the new last view, so repeated signins keep working
            // from the latest copy; entitlementToken must be non-null here.
            val view = lastViewBundle!!.clone() as Bundle
            logEvent("views", view, entitlementToken!!)
        }
    }

    override fun signoutFromProject(project: TWXProject?) {
        this.project = project
        if (lastViewBundle != null) {
            val view = lastViewBundle!!.clone() as Bundle
            // After signout, the same view is logged again with an empty token.
            logEvent("views", view, "")
        }
    }

    override fun startSessionForProject(startDate: Date?, project: TWXProject?) {
        this.project = project
    }

    override fun stopSessionForProject(startDate: Date?, endDate: Date?) {
        try {
            val parameters = Bundle()
            // A null context, or a null from getUUID's own lookup, throws a NullPointerException
            // that the catch below swallows, so no session is logged.
            val uuid = TWXDeviceKit.getUUID(context!!)
            if (startDate != null) {
                // Dates become whole seconds, for example 1700000000123 ms becomes 1700000000.
                parameters.putLong("start_data", startDate.getTime() / 1000)
            }
            if (endDate != null) {
                parameters.putLong("end_time", endDate.getTime() / 1000)
            }
            if (project != null) {
                // This bundle value overwrites the empty token passed to logEvent, so the stored
                // row carries the project's token.
                parameters.putString("entitlement_token", project!!.entitlementToken)
            } else {
                parameters.putString("entitlement_token", "")
            }
            parameters.putString("uuid", uuid)
            parameters.putString("id", uuid)
            logEvent("sessions", parameters, "")
            // Ending a session also uploads everything that is pending.
            dispatch()
        } catch (e: NullPointerException) {}

    }

    override fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String?) {
        this.project = project
        try {
            val viewBundle = Bundle()
            // A null context, collection or project ends in the swallowed NullPointerException,
            // and nothing is recorded.
            val uuid = TWXDeviceKit.getUUID(context!!)
            viewBundle.putString("id", uuid)
            viewBundle.putString("uuid", uuid)
            viewBundle.putString("view_type", "collection")
            viewBundle.putString("view_mode", viewMode)
            viewBundle.putString("collection_uuid", collection!!.id)
            viewBundle.putString("content_item_uuid", "")
            viewBundle.putLong("created_on", Date().getTime() / 1000)
            // Collection views have no content item, so they always log page 0 and an empty
            // content item uuid.
            viewBundle.putInt("page", 0)
            logEvent("views", viewBundle, project!!.entitlementToken)
        } catch (e: NullPointerException) {}

    }

    override fun trackContentItemIdView(project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int) {
        this.project = project
        try {
            val viewBundle = Bundle()
            val uuid = TWXDeviceKit.getUUID(context!!)
            viewBundle.putString("id", uuid)
            viewBundle.putString("uuid", uuid)
            viewBundle.putString("view_type", "content-item")
            viewBundle.putString("view_mode", "detail")
            viewBundle.putString("collection_uuid", collection!!.id)
            viewBundle.putString("content_item_uuid", contentItem!!.id)
            viewBundle.putLong("created_on", Date().getTime() / 1000)
            // Unlike collection views, the caller's page number is passed through unchanged.
            viewBundle.putInt("page", page)
            logEvent("views", viewBundle, project!!.entitlementToken)
        } catch (e: NullPointerException) {}

    }
}
