/*
 * Checks TWXEntitlementsUtil.urlForAction for both URL styles. With the "path" style, the action
 * is appended to the entitlements path, and the extra key/value pair, the nav-bar colour and
 * platform=android go into the query. With no style, the path stays as configured and the action
 * is passed as the "do" query parameter.
 */
package com.allalin.articlelibrary.ui

import android.net.Uri
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.entitlements.TWXEntitlementsUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TWXEntitlementsUtilTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun project(style: String?) = TWXProject("app").apply {
        entitlementsUrl = "https://entitlements.example/ent"
        entitlementsUrlStyle = style
        navBarBackgroundColor = "#112233"
        navBarForegroundColor = "#FFFFFF"
        navBarTintColor = "#445566"
    }

    @Test
    fun buildsTheActionAsPathOrQueryWithTheDeviceValues() {
        val path = Uri.parse(TWXEntitlementsUtil.urlForAction(project("path"), null, "signin_form", "token", "abc", context))
        assertEquals("/ent/signin_form", path.path)
        assertEquals("abc", path.getQueryParameter("token"))
        // The '#' of "#112233" is dropped from the parameter value.
        assertEquals("112233", path.getQueryParameter("navBarBackgroundColor"))
        assertEquals("android", path.getQueryParameter("platform"))

        val query = Uri.parse(TWXEntitlementsUtil.urlForAction(project(null), null, "signin_form", context))
        assertEquals("/ent", query.path)
        assertEquals("signin_form", query.getQueryParameter("do"))
        // This overload takes no key/value pair, so no token parameter appears.
        assertEquals(null, query.getQueryParameter("token"))
    }
}
