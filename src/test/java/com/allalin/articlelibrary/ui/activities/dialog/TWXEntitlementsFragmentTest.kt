/*
 * Walks the entitlements sign-in flow against a local server from serve. A paywall button opens a
 * web view fragment, and each step is handed to that web view's client as a link, the way a tapped
 * link would arrive. After each step the test checks the page the fragment loads next and the
 * token kept on project p1.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.app.Activity
import android.webkit.WebView
import androidx.core.os.bundleOf
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXBaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TWXEntitlementsFragmentTest : TWXDialogTestBase() {

    private fun storedToken(): String? {
        var token: String? = null
        // Reads on a separate thread and joins it, so the value is set before returning; null when
        // project p1 or its token is absent.
        thread { token = TWXDatabaseHelper.getDatabase(app)!!.projectsDao().getById("p1")?.entitlementToken }.join()
        return token
    }

    @Test
    fun signInThroughTheEntitlementServersForm() {
        // The sign-in fragment is built with TWXNavigator (ui.TWXNavigator).
        assumeTrue(runCatching { Class.forName("com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXEntitlementsFragment") }.isSuccess)
        // Only a request carrying password=right gets a token; any other gets 401 with an error
        // message.
        val url = serve { request ->
            if (request.contains("password=right")) 200 to """{"token":"token-1"}""" else 401 to """{"error":"Wrong password"}"""
        }
        val project = project().apply {
            entitlementsUrl = url + "entitlements"
            entitlementsLoginTitle = "Sign in"
            navBarBackgroundColor = "#FFFFFF"; navBarForegroundColor = "#000000"; navBarTintColor = "#1565C0"
        }
        val activity = start(4, "paywall", bundleOf("paywall_type" to 0), project)
        activity.click(R.id.paywall_entitlements)
        val webView = activity.fragment.requireView().findViewById<WebView>(R.id.wv_entitlements_signup)
        val shadow = shadowOf(webView)
        // Calls shouldOverrideUrlLoading directly, the same path a link tapped in the page takes.
        fun open(link: String) = shadow.webViewClient.shouldOverrideUrlLoading(webView, link)
        assertTrue(activity.fragment is TWXBaseFragment && shadow.lastLoadedUrl.contains("do=signin_form"))

        open(url + "entitlements?do=signin&username=reader&password=wrong")
        // Polled, since the sign-in request finishes off the main thread.
        waitFor("the sign-in error") { shadow.lastLoadedUrl.contains("do=signin_error") }
        assertTrue(shadow.lastLoadedUrl.contains("error=Wrong"))

        open(url + "entitlements?do=signin&username=reader&password=right")
        waitFor("the signed-in page") { shadow.lastLoadedUrl.contains("do=signin_succeeded") }
        assertTrue(shadow.lastLoadedUrl.contains("token=token-1"))
        assertEquals("token-1", storedToken())

        open("tp-entitlements-set-token://token-2")
        waitFor("the new token") { shadow.lastLoadedUrl.contains("token=token-2") }
        assertEquals("token-2", storedToken())
        open("tp-entitlements-clear-token://")
        // Clearing stores an empty string, not null.
        waitFor("the cleared token") { storedToken() == "" }

        open("tp-close://")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // With a default of 0, a missing extra fails this check.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 0))
    }
}
