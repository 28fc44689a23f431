/*
 * Drives the reader's startup tasks, push handling and analytics against a local PlatformStandIn
 * server, whose URL reaches the code under test only through the "reader.apiUrl" system property.
 * Each test starts from a reset: the startup flag, the analytics singleton, Firebase and App
 * Center are cleared by reflection both before and after the test, so services built for one
 * test's application don't leak into the next. Work ends on background threads and the main
 * looper, so tests poll with waitFor, which runs pending main-looper tasks between checks.
 * Database reads go through background, and the teardown waits for the database to open before
 * closing it.
 */
package com.allalin.articlelibrary.kits.core

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.standin.PlatformStandIn
import com.allalin.twixlreader.notifications.TWXFirebaseMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/**
 * Push messages, the push token, analytics and crash reports as the manifest and the startup tasks
 * join them, against the distribution platform's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TWXStartupServicesTest {
    /**
     * A fresh application for each test, so every service built against it must be reset alongside
     * it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var platform: PlatformStandIn

    @Before
    fun startPlatform() {
        // The startup runs once a process; each test has an application of its own.
        TWXTasks::class.java.getDeclaredField("hasAlreadyRun").apply { isAccessible = true }.setBoolean(null, false)
        // The reset comes before the server starts, so no instance left by an earlier test can
        // answer with the previous server's URL.
        resetServices()
        platform = PlatformStandIn.start()
        // Set before any test launches an activity, because startup tasks read it when they run.
        System.setProperty("reader.apiUrl", platform.url())
    }

    @After
    fun stopPlatform() {
        // Resetting first switches analytics collection off before the database it writes to is
        // closed.
        resetServices()
        // Room deadlocks when it is closed while a startup task opens it: that open ends first.
        background { TWXDatabaseHelper.getDatabase(app)!!.openHelper.writableDatabase }
        TWXDatabaseHelper.closeDatabase()
        // All three properties are cleared, so a reviewer or developer mode set by one test cannot
        // carry into the next.
        listOf("reader.apiUrl", "reader.reviewerMode", "reader.developerMode").forEach { System.clearProperty(it) }
        platform.close()
    }

    /** The analytics service keeps its first context, Firebase and App Center their application. */
    private fun resetServices() {
        // The singleton field is private. It is switched off before being nulled so the dropped
        // instance records nothing more, and the next getInstance then builds one with the current
        // context.
        val instance = TWXAnalyticsService::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as TWXAnalyticsService?)?.setAnalyticsCollectionEnabled(false)
        instance.set(null, null)
        FirebaseApp.clearInstancesForTest()
        // unsetInstance is not public, so it is invoked reflectively; afterwards
        // AppCenter.isConfigured starts false again in each test.
        listOf(AppCenter::class.java, Crashes::class.java).forEach { it.getDeclaredMethod("unsetInstance").apply { isAccessible = true }.invoke(null) }
    }

    /**
     * Up to 1000 rounds with a 20 ms sleep each, so the wait is about 20 s plus looper time. Each
     * round first idles the main looper so posted callbacks can make the condition true, and the
     * test fails with the given label on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** The launcher, whose creation runs the startup tasks. */
    private fun launch() = Robolectric.buildActivity(TWXProjectActivity::class.java).create().get()

    /** Room refuses the main thread. */
    private fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        // join waits for the worker. runCatching carries an exception across so getOrThrow
        // rethrows it on the test thread instead of losing it in the worker.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun aPushMessageShowsANotificationThatOpensTheLauncherOnItsLink() {
        val service = Robolectric.setupService(TWXFirebaseMessagingService::class.java)
        // This first message has no "alert", and the single() below shows that it posts no
        // notification.
        service.onMessageReceived(RemoteMessage.Builder("reader").addData("description", "No title").build())
        service.onMessageReceived(RemoteMessage.Builder("reader").setData(mapOf("alert" to "New stories",
                "description" to "Read them now", "attachment-url" to platform.url() + "apps/sample-app-key/media/cover-image.png",
                "link-url" to "tp-collection://stories")).build())

        val manager = app.getSystemService(NotificationManager::class.java)
        // single() fails if the title-less message had produced a notification too.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("notification", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("notification").importance)
        assertEquals("New stories", notification.extras.getString(Notification.EXTRA_TITLE))
        // The picture comes from the attachment-url image, which the platform serves from its
        // media path.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))

        // Tapping it opens the launcher, which opens the root collection and then the link.
        assertTrue(notification.contentIntent.isImmutable)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(TWXProjectActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start and resume, so the launcher handles the notification's intent
        // as a real launch would.
        val launcher = Robolectric.buildActivity(TWXProjectActivity::class.java, intent).setup().get()
        val opened = mutableListOf<String>()
        waitFor("the linked collection") {
            // Robolectric hands the started intents back newest first.
            opened += generateSequence { shadowOf(launcher).nextStartedActivity }.toList().reversed().map {
                (it.getParcelableExtra("collection") as TWXCollection?)?.id ?: it.toString()
            }
            // Each poll drains every intent started so far and appends them in start order.
            // Intents without a collection extra are kept by toString, so an unexpected start
            // shows in the failure.
            opened.size >= 2
        }
        // The root collection opens first; "stories" is the host part of the tp-collection link.
        assertEquals(listOf("library", "stories"), opened)
    }

    @Test
    fun theStartupSetsUpFirebaseAndANewTokenIsRegisteredWithThePlatform() {
        // Creating the launcher runs the startup tasks, which set up FirebaseApp with the app's
        // options.
        launch()
        assertEquals("000000000000", FirebaseApp.getInstance().options.gcmSenderId)

        Robolectric.setupService(TWXFirebaseMessagingService::class.java).onNewToken("token-1")
        // The platform must have recorded exactly one push-token request, and its token field must
        // match the stored token.
        waitFor("the token to be kept") { TWXPreferences.pushNotificationToken(app) == "token-1" }
        assertEquals("token-1", platform.recorded("push-token").single().fields()["token"])
    }

    @Test
    fun analyticsRecordsSessionsAndViewsAndSubmitsThemWhenASessionStops() {
        val activity = launch()
        val analytics = TWXAnalyticsService.getInstance(activity)
        val project = TWXProject("sample-app-key").apply { entitlementToken = "" }
        val stories = TWXCollection("stories", "Stories", false, false, false, false, true, false, null, null, null, "detail", null)
        val item = TWXContentItem().apply { id = "article-welcome" }
        // A lambda so that each call queries the table again; it counts the stored analytics rows
        // off the main thread.
        val rows = { background { TWXDatabaseHelper.getDatabase(app)!!.query("SELECT * FROM analytics_data", null).use { it.count } } }

        // Entering the foreground starts the session that the view below belongs to.
        TWXTasks.performEnterForegroundTasks(activity, project)
        analytics.trackContentItemIdView(project, stories, item, 0)
        waitFor("the view") { rows() == 1 }
        Thread.sleep(20) // a session of no length is not reported
        // Signing in closes the session and starts one; the last view is logged again under the token.
        analytics.signinWithEntitlementToken("token-a", project.copy(entitlementToken = "token-a"))
        // A submission empties the table, so one recorded submit together with zero rows shows the
        // stored view was sent and removed.
        waitFor("the first session's submission") { platform.recorded("analytics-submit").size == 1 && rows() == 0 }
        // Signing out likewise closes the token's session and starts another, logging the view
        // again, hence one row.
        analytics.signoutFromProject(project)
        waitFor("the view logged again") { rows() == 1 }
        // Going to the background ends the second session and submits it.
        TWXTasks.performEnterBackgroundTasks(activity)
        waitFor("the second session's submission") { platform.recorded("analytics-submit").size == 2 && rows() == 0 }

        val submitted = platform.recorded("analytics-submit").map { JSONObject(it.body()).getJSONObject("analyticsData") }
        // Collects the named array from every submitted payload, in submission order; a payload
        // without that array adds nothing.
        val events = { name: String -> submitted.flatMap { data -> data.optJSONArray(name)?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList() } }
        assertEquals(listOf("article-welcome"), events("views").map { it.getString("content_item_uuid") }.distinct())
        // Three views, in order: the first one, its copy logged at sign-in under token-a, and its
        // copy logged at sign-out.
        assertEquals(listOf("", "token-a", ""), events("views").map { it.getString("entitlement_token") })
        // One session for each of the two submissions.
        assertEquals(2, events("sessions").size)

        // Nothing is recorded in reviewer mode or when the reader turned analytics off.
        System.setProperty("reader.reviewerMode", "true")
        analytics.trackContentItemIdView(project, stories, item, 0)
        System.clearProperty("reader.reviewerMode")
        TWXPreferences.setSendAnalyticsData(false, app)
        analytics.trackContentItemIdView(project, stories, item, 0)
        // Nothing signals that a view was dropped, so the test waits a fixed time and then checks
        // that the table is still empty.
        Thread.sleep(200)
        assertEquals(0, rows())
    }

    @Test
    fun theStartupStartsCrashReportsInDeveloperMode() {
        // Set before the launch so it is in place when the startup tasks run.
        System.setProperty("reader.developerMode", "true")
        launch()
        assertTrue(AppCenter.isConfigured())
        assertTrue(Crashes.isEnabled().get())
    }
}
