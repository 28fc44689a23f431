/*
 * Loads a project's configuration from the platform and stores it, and looks up item download
 * addresses. application runs the request on a background thread, parses the JSON with the shared
 * Gson into Configuration, replaces the stored rows in one transaction through store, and only
 * then answers on the main thread. uriForDownload blocks and returns the raw response.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.TWXDistributionPlatformApi
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import needle.Needle
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The project's configuration and the addresses of its items' downloads.
 */
object ApplicationCalls : TWXRetrofitBase() {

    /**
     * The configuration as the platform sends it: JSON whose keys are the models' fields.
     */
    private class Configuration {
        /**
         * Gson fills the fields by name; a missing key leaves null, which store reads as an empty
         * list, except for project.
         */
        var project: TWXProject? = null
        var collections: List<TWXCollection>? = null
        var items: List<TWXContentItem>? = null
        var collectionStyles: List<TWXCollectionStyle>? = null
        var itemStyles: List<TWXItemStyle>? = null
        var fonts: List<TWXCustomFont>? = null
        var durations: List<TWXDuration>? = null
    }

    /**
     * Fetches the project's configuration and stores it. With useEtag, a configuration that has
     * not changed since the stored one is answered 304 and nothing is stored. The result reaches
     * the callback on the main thread: the status code, or the server's error text.
     */
    @JvmStatic
    fun <T> application(context: Context?, projectId: String, token: String?, useEtag: Boolean, callback: TWXRetroCallback<T>) {
        // All work, including the database, runs here, and every callback is posted to the main
        // thread.
        Needle.onBackgroundThread().execute {
            try {
                // A missing database or API throws, and the catch below reports it as onFailure.
                val database = TWXDatabaseHelper.getDatabase(context)!!
                val stored = database.projectsDao().getById(projectId)
                // Without useEtag, no If-None-Match is sent, so the platform always answers with
                // the full configuration.
                val etag = if (useEtag) stored?.jsonEtag else null
                val api: TWXDistributionPlatformApi = getDistributionApi(context, projectId, true)!!
                val response = api.configuration(etag, getBaseValues(context), token)!!.execute()
                when {
                    // Nothing changed, so nothing is stored.
                    response.code() == 304 -> Needle.onMainThread().execute { callback.onResponse(304, null) }
                    response.isSuccessful -> {
                        // use closes the body after it is read.
                        val json = response.body()!!.use { it.string() }
                        // Stored before the callback, so a caller that reads the database on
                        // onResponse sees the new rows.
                        store(database, gson.fromJson(json, Configuration::class.java), response.headers()["ETag"])
                        // The body is always null; callers find the result in the database.
                        Needle.onMainThread().execute { callback.onResponse(response.code(), null) }
                    }
                    else -> {
                        // errorMessage is called only once, and error is then shared by the log
                        // and the callback.
                        val error = errorMessage(response)
                        TWXLogger.error("Loading the configuration failed: $error")
                        Needle.onMainThread().execute { callback.onFailure(RuntimeException(error)) }
                    }
                }
            } catch (e: Exception) {
                TWXLogger.error("Loading the configuration failed", e)
                Needle.onMainThread().execute { callback.onFailure(e) }
            }
        }
    }

    /**
     * Replaces the stored configuration in one transaction. What the device keeps of its own (the
     * entitlement token, resources etag, offline collections, visits and downloaded content) is
     * carried over to the new rows.
     */
    private fun store(database: TWXDatabase, configuration: Configuration, etag: String?) {
        // Thrown on the background thread, so it ends in onFailure.
        val project = configuration.project ?: throw RuntimeException("The configuration has no project")
        // In a transaction, any exception rolls every change back, leaving the earlier
        // configuration in place.
        database.runInTransaction {
            // Read before the tables are cleared, so the device's own values can be carried over.
            val oldProject = database.projectsDao().getById(project.id)
            // Stored even when null, so a response without an ETag makes the next useEtag call a
            // full download.
            project.jsonEtag = etag
            if (oldProject != null) {
                project.entitlementToken = oldProject.entitlementToken
                project.resourceEtag = oldProject.resourceEtag
                project.lastVisit = oldProject.lastVisit
                project.isFavourite = oldProject.isFavourite
            }
            // Keyed by id so the new rows below can find their old values.
            val oldCollections = database.collectionsDao().getAll().associateBy { it.id }
            val oldItems = database.itemDao().getAllFromProjectId(project.id).associateBy { it.id }
            database.collectionsDao().clearAll()
            database.itemDao().clearAll()
            database.collectionStyleDao().clearAll()
            database.itemStyleDao().clearAll()
            database.fontsDao().clearAll()
            database.durationDao().clearAll()

            database.projectsDao().insert(project)
            for (collection in configuration.collections.orEmpty()) {
                // Collections that are new in this configuration start as not offline.
                collection.isOffline = oldCollections[collection.id]?.isOffline ?: false
                database.collectionsDao().insert(collection)
            }
            for (item in configuration.items.orEmpty()) {
                // An item keeps its visit and disk usage; its content URL is kept only when the
                // new configuration sends none.
                oldItems[item.id]?.let {
                    item.lastVisit = it.lastVisit
                    item.diskUsage = it.diskUsage
                    if (item.contentUrlString == null) {
                        item.contentUrlString = it.contentUrlString
                    }
                }
                database.itemDao().insert(item)
            }
            // Styles, fonts and durations carry no device values and are inserted as sent.
            configuration.collectionStyles.orEmpty().forEach { database.collectionStyleDao().insert(it) }
            configuration.itemStyles.orEmpty().forEach { database.itemStyleDao().insert(it) }
            configuration.fonts.orEmpty().forEach { database.fontsDao().insert(it) }
            configuration.durations.orEmpty().forEach { database.durationDao().insert(it) }
        }
    }

    /**
     * Blocks: the address to download an item from, as {"url": ...}.
     */
    @JvmStatic
    fun uriForDownload(context: Context, projectId: String?, itemId: String, parameters: Map<String, String>): Response<ResponseBody> {
        // A null projectId throws before any request; execute blocks, so callers must be off the
        // main thread.
        val api = getDistributionApi(context, projectId!!, true)!!
        return api.uriForDownload(itemId, parameters)!!.execute()
    }
}
