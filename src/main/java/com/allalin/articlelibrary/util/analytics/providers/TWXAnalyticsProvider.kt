/*
 * Declares what each provider is handed: a context, sign-in and sign-out with an entitlement
 * token, session starts and stops with dates, collection views with a view mode, and item views
 * with a page number.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import java.util.Date

/**
 * A place that TWXAnalyticsService hands the reader's sessions and views to.
 */
interface TWXAnalyticsProvider {
    fun setContext(context: Context?)
    fun dispatch()
    fun signinWithEntitlementToken(entitlementToken: String?, project: TWXProject?)
    fun signoutFromProject(project: TWXProject?)
    fun startSessionForProject(startDate: Date?, project: TWXProject?)
    /**
     * Stopping takes start and end dates but no project, unlike starting.
     */
    fun stopSessionForProject(startDate: Date?, endDate: Date?)
    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String?)
    fun trackContentItemIdView(project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int)
}
