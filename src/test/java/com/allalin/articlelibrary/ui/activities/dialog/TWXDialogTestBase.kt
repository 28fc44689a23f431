/*
 * Base class for tests of TWXDialogActivity. It starts the activity from the same intent the app
 * builds, against a local JDK HttpServer whose address goes into reader.apiUrl, and records each
 * request it gets. Its helpers find the fragment in dialog_container, look up that fragment's
 * views, click one and then idle, and read the message of the alert on top. The database is closed
 * before each test. After each test the server is stopped and the reader's system properties are
 * cleared.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

/** Opens TWXDialogActivity as the app does, and a local platform for the calls it sends. */
abstract class TWXDialogTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * Each request is stored as "path body". The server's thread adds to it under a lock on the
     * list itself.
     */
    protected val requests = mutableListOf<String>()
    private var server: HttpServer? = null

    /**
     * The same collection is used for every dialog a test starts.
     */
    protected val collection = TWXCollection("c1", "Issue 1", false, false, false, false, false, true, "com.example.issue1", null, null, null, null)

    /**
     * Builds a new project on each call, so a test can change one without affecting another.
     */
    protected fun project() = TWXProject("p1").apply {
        title = "Daily"
        privacyPolicyUrl = "https://example.test/privacy"
        privacyPolicyButtonTitle = "Our privacy"
    }

    /** Closed before a test, not after: a query the screen left running may still hold it then. */
    @Before
    fun freshDatabase() = TWXDatabaseHelper.closeDatabase()

    @After
    fun tearDown() {
        server?.stop(0)
        listOf("reader.apiUrl", "reader.debugMode", "reader.reviewerMode").forEach { System.clearProperty(it) }
    }

    /**
     * Gives every request the same status and body.
     */
    protected fun serve(status: Int, body: String) = serve { status to body }

    /** Answers each request ("path form") with the status and body given; records the requests. */
    protected fun serve(answer: (String) -> Pair<Int, String>): String {
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val request = exchange.requestURI.path + " " + exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(requests) { requests += request }
                val (status, body) = answer(request)
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                // The length comes from the encoded bytes rather than from the string, so
                // multibyte text is sent in full.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // Built from the port the server actually bound, ending in a slash.
        val url = "http://127.0.0.1:${server!!.address.port}/"
        System.setProperty("reader.apiUrl", url)
        return url
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * At most 500 rounds of idle and a 10 ms sleep, so about five seconds of real time. The looper
     * clock is not moved.
     */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun start(index: Int, tag: String, args: Bundle? = null, project: TWXProject = project(), item: TWXContentItem? = null): TWXDialogActivity {
        val intent = TWXDialogActivity.intent(app, index, tag, project, collection, item, args)
        val activity = Robolectric.buildActivity(TWXDialogActivity::class.java, intent).setup().get()
        // Runs the tasks the screen posted while starting up, so its fragment and first views are
        // in place.
        idle()
        return activity
    }

    /**
     * The `!!` fails the test when no fragment is in the container.
     */
    protected val TWXDialogActivity.fragment: Fragment get() = supportFragmentManager.findFragmentById(R.id.dialog_container)!!

    protected fun <T : View> TWXDialogActivity.view(id: Int): T = fragment.requireView().findViewById(id)

    protected fun TWXDialogActivity.click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** The message of the alert on top (TWXAlerter), or null. */
    protected fun alertMessage(): String? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
