/*
 * Robolectric tests of TWXDetailCollectionActivity, served by a PlatformStandIn that holds the
 * sample project. Before each test, loadProject fetches the project through ApplicationCalls and
 * waits for an HTTP 200. A test opens the screen by calling TWXNavigator from a bare activity and
 * then starting the intent that call produced, just as a tap in the library would. waitFor polls
 * the main looper and advances its clock while network and database work runs on other threads.
 * Room is reached only through db(), which runs off the main thread. tearDown destroys every
 * activity the test built and resets the shared statics and properties so the next test starts
 * clean.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXTocStyle
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.articlelibrary.ui.activities.movie.TWXFullScreenMovieActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.standin.PlatformStandIn
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.allalin.articlelibrary.data.download.jobs.TWXDownloadProjectResourceJob
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.base.TWXProgressView
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageImage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageMovie
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.pdflibrary.TWXPdfViewActivity
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread

/**
 * The detail screen as a tap in the library opens it, against the platform's stand-in and its
 * sample project.
 */
@RunWith(RobolectricTestRunner::class)
class TWXDetailCollectionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "sample-app-key"
    private lateinit var platform: PlatformStandIn
    /**
     * Every controller that start() builds is kept here, including those later recreated, so
     * tearDown can destroy them.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun loadProject() {
        platform = PlatformStandIn.start()
        System.setProperty("reader.apiUrl", platform.url())
        // The callback stores either the status code or the throwable, so waitFor ends on success
        // and on failure alike, and assertEquals then shows what went wrong.
        var result: Any? = null
        ApplicationCalls.application(app, key, null, true, object : TWXRetroCallback<Void?>() {
            override fun onResponse(code: Int, body: Void?) {
                result = code
            }

            override fun onFailure(t: Throwable?) {
                result = t
            }
        })
        waitFor("the project") { result != null }
        assertEquals(200, result)
    }

    @After
    fun tearDown() {
        // runCatching lets teardown go on when a controller fails here, for example one a test
        // already destroyed.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // The app going to the background (its session's end) belongs to this test, not the next.
        (app as TWXReaderApplication).stopActivityTransitionTimer()
        TWXDatabaseHelper.closeDatabase()
        // Clears TWXDownloadManager's static job manager by reflection, so this test's jobs don't
        // reach the next test.
        TWXDownloadManager::class.java.getDeclaredField("jobManager").apply { isAccessible = true }.set(null, null)
        System.clearProperty("reader.apiUrl")
        platform.close()
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The clock goes on as well: Picasso's and the bar's animations wait for it. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time. Each round moves the looper clock 10 ms and then sleeps
        // 10 ms so other threads can progress. That is at most about 1500 rounds when a round
        // takes 20 ms.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Room refuses the main thread. */
    private fun <T> db(block: (TWXDatabase) -> T): T {
        // The Result carries any exception from the worker thread back to the caller, where
        // getOrThrow rethrows it on the test thread.
        var result: Result<T>? = null
        thread { result = runCatching { block(TWXDatabaseHelper.getDatabase(app)!!) } }.join()
        return result!!.getOrThrow()
    }

    private fun item(id: String): TWXContentItem = db { it.itemDao().getById(id) }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when it is
     * returned.
     */
    private fun <T : android.app.Activity> start(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /**
     * Read again from the database on each access, so a test sees the project as it is now.
     */
    private val project get() = db { it.projectsDao().getById(key) }

    private fun collection(id: String) = db { it.collectionsDao().getById(id) }

    /**
     * The screen that a tap in the library starts (TWXLibraryActivity's ContentItemClickedCallback
     * hands the cell to the navigator), started.
     */
    private fun open(tap: (android.app.Activity) -> Unit): TWXDetailCollectionActivity {
        // A bare activity stands in for the library: it only serves as the context the navigator
        // starts from.
        val library = start(android.app.Activity::class.java, Intent())
        tap(library)
        var intent: Intent? = null
        waitFor("the detail screen") { intent = shadowOf(library).nextStartedActivity; intent != null }
        assertEquals(TWXDetailCollectionActivity::class.java.name, intent!!.component!!.className)
        // The detail screen is started with the exact intent the navigator built, so it gets all
        // its extras.
        return start(TWXDetailCollectionActivity::class.java, intent!!)
    }

    /** The cell of the stories collection, which opens as "detail". */
    private fun stories() = open { TWXNavigator.navigateToViewControllerForCollection(collection("stories"), null, project, it, true, 0) }

    private fun pager(activity: TWXDetailCollectionActivity) = activity.findViewById<TWXDetailViewPager>(R.id.my_viewpager)

    private fun page(activity: TWXDetailCollectionActivity, position: Int): TWXDetailPage {
        var page: TWXDetailPage? = null
        // Polls until the adapter holds a fragment at that position and the fragment has its
        // content item.
        waitFor("page $position") { page = pager(activity).adapter?.getFragmentByPosition(position); page?.contentItem != null }
        return page!!
    }

    /** The page shown, once it has put up its loading view (the items here aren't downloaded yet). */
    private fun shown(activity: TWXDetailCollectionActivity): TWXDetailPage {
        var page: TWXDetailPage? = null
        // The current item is read again each round, since the pager may still be settling on its
        // position.
        waitFor("the page shown") { pager(activity).adapter?.let { page = it.getFragmentByPosition(pager(activity).currentItem) }; page?.loadingLayout != null }
        return page!!
    }

    private fun downloaded(id: String) = item(id).isDownloaded(app)

    /**
     * Opens the item inside its own collection, which can differ from the stories collection.
     */
    private fun openItem(id: String) = item(id).let { item -> open { TWXNavigator.navigateToContentItem(item, collection(item.collectionId), project, 0, it) } }


    private fun started(activity: android.app.Activity): Intent {
        var intent: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so each call here takes
        // the next started intent.
        waitFor("an activity started") { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * single() fails the test when no view, or more than one view, shows the text.
     */
    private fun button(view: View, text: String) = ArrayList<View>().also { view.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    @Test
    fun aCollectionOpenedAsDetailPagesThroughItsItemsLoadingOnlyThePageShown() {
        val activity = stories()
        // stories() opens at position 0, so only the first item is loaded.
        waitFor("the first item") { downloaded("article-welcome") }
        val pager = pager(activity)
        // The stories collection holds four items.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        assertEquals("article-welcome", pager.getCurrentContentItem()!!.id)
        // The neighbour is built but not loaded.
        assertNotNull(page(activity, 1))
        // Only the page shown is downloaded, even though its neighbour already exists.
        assertFalse(downloaded("indesign-cover-story"))

        // Pages that the framework gives back after a restart are loaded and unloaded as well.
        controllers.last().recreate()
        val restarted = controllers.last().get() as TWXDetailCollectionActivity
        waitFor("the pages again") { pager(restarted).adapter?.getFragmentByPosition(1) != null }
        // goToItem returns true and moves to position 1, which then triggers that item's download.
        assertTrue(pager(restarted).goToItem("indesign-cover-story", 0, false))
        assertEquals(1, pager(restarted).currentItem)
        waitFor("the item shown") { downloaded("indesign-cover-story") }
        assertFalse(pager(restarted).goToItem("no-such-item", 0, false))
        // A pager that has no items yet finds none.
        assertFalse(TWXDetailViewPager(restarted).goToItem("article-welcome", 0, false))
    }

    @Test
    fun aPdfNotYetDownloadedIsDownloadedInTheDetailScreenAndThenShown() {
        // The PDF item is not downloaded yet, so the page first shows its loading view.
        val activity = openItem("pdf-guide")
        val page = shown(activity)
        assertEquals("pdf-guide", page.contentItem!!.id)
        val loading = page.loadingLayout!!
        // While the download runs, the loading view's button reads as cancel.
        assertEquals(app.getString(R.string.cancel), loading.findViewById<MaterialButton>(R.id.cancelButton).text.toString())
        // Once the download completes the PDF viewer starts, and the detail screen then closes.
        assertEquals(TWXPdfViewActivity::class.java.name, started(activity).component!!.className)
        assertEquals(100, loading.findViewById<TWXProgressView>(R.id.progressBar).progress)
        assertTrue(downloaded("pdf-guide"))
        waitFor("the detail screen to close") { activity.isFinishing }
    }

    @Test
    fun aFailedDownloadShowsAnErrorWhoseButtonReportsAProblem() {
        // An item that the platform doesn't know.
        db { it.itemDao().insert(item("image-harbour").apply { id = "image-missing"; sortOrder = 9 }) }
        // Its item style gives the title.
        db { it.itemStyleDao().insert(it.itemStyleDao().getById(key, "image-harbour").copy(id = "image-missing", tocStyle = TWXTocStyle("{{title}}", "uppercase"))) }
        val activity = openItem("image-missing")
        val page = shown(activity)
        waitFor("the error") { page.errorLayout?.parent != null }
        val error = page.errorLayout!!
        assertEquals("HARBOUR", error.findViewById<TextView>(R.id.my_title).text.toString())
        assertEquals(app.getString(R.string.error_could_not_open, "HARBOUR"), error.findViewById<TextView>(R.id.my_description).text.toString())
        // After a failure the same loading-view button reads as retry.
        assertEquals(app.getString(R.string.retry_button), page.loadingLayout!!.findViewById<MaterialButton>(R.id.cancelButton).text.toString())
        button(error, app.getString(R.string.report_a_problem_report_button_title)).performClick()
        idle()
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(TWXDialogActivity::class.java.name, report.component!!.className)
        // A later error takes the place of the first.
        page.onContentItemError("The image can't be shown")
        // The first error view is detached, and the new one is attached to mainLayout.
        assertTrue(error.parent == null && page.errorLayout!!.parent === page.mainLayout)
        assertEquals("The image can't be shown", page.errorLayout!!.findViewById<TextView>(R.id.my_description).text.toString())
        // A page whose item is not in the database shows an error as well.
        val lost = TWXDetailPageImage.newInstance(0, project, collection("stories"), null, "no-such-item")
        activity.supportFragmentManager.beginTransaction().add(lost, null).commitNow()
        waitFor("the error") { lost.errorLayout?.parent != null }
    }

    @Test
    fun cancelStopsTheDownloadAndLeaves() {
        // A platform that never answers keeps the download going.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val held = Collections.synchronizedList(ArrayList<Socket>())
        // Accepted sockets are kept open and never read. accept() throws once the socket closes,
        // runCatching catches that, and the thread ends.
        val acceptor = thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
        try {
            val image = item("image-harbour")
            // Set after the item was read, so only calls made from now on go to the silent server.
            System.setProperty("reader.apiUrl", "http://127.0.0.1:${silent.localPort}/")
            val activity = open { TWXNavigator.navigateToContentItem(image, collection("stories"), project, 0, it) }
            shown(activity)
            val jobs = TWXDownloadManager.getJobManager(app)
            assertTrue(jobs.isDownloadingArticle(image.id))
            // After a restart the retained page shows its loading view in its new layout.
            controllers.last().recreate()
            val restarted = controllers.last().get() as TWXDetailCollectionActivity
            val page = shown(restarted)
            // After recreate, the retained page puts its loading view into its new mainLayout.
            assertTrue(page.loadingLayout!!.parent === page.mainLayout)
            // Leaving the page stops its stall timer, so nothing restarts the paused download.
            val timer = TWXDetailPage::class.java.getDeclaredField("timer").apply { isAccessible = true }
            page.onUnload()
            // java.util.Timer throws IllegalStateException on schedule once it is cancelled, so
            // this proves onUnload cancelled it.
            assertThrows(IllegalStateException::class.java) { (timer.get(page) as Timer).schedule(object : TimerTask() { override fun run() {} }, 1000) }
            page.loadingLayout!!.findViewById<MaterialButton>(R.id.cancelButton).performClick()
            // Cancel both finishes the screen and removes the item's download.
            assertTrue(restarted.isFinishing)
            assertFalse(jobs.isDownloadingArticle(image.id))
        } finally {
            silent.close()
            // Every socket it took is closed, or the download holds the downloader's thread.
            acceptor.join()
            held.forEach { it.close() }
        }
    }

    @Test
    fun stoppingAProjectsDownloadsStopsEachOfThem() {
        // A platform that can't be reached leaves the jobs in place.
        System.setProperty("reader.apiUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        val jobs = TWXDownloadManager.getJobManager(app)
        jobs.downloadArticle("first", project, collection("stories"), item("article-welcome"), false)
        jobs.downloadArticle("second", project, collection("stories"), item("image-harbour"), false)
        // One call on the project stops both jobs, each started under its own key.
        jobs.stopArticles(project)
        assertFalse(jobs.isDownloadingArticle("first") || jobs.isDownloadingArticle("second"))
    }

    @Test
    fun theImagePageShowsTheImageAndATapTogglesTheNavigationTools() {
        val activity = openItem("image-harbour")
        val page = shown(activity) as TWXDetailPageImage
        // image-harbour sits at position 2 of the stories collection.
        assertEquals(2, pager(activity).currentItem)
        waitFor("the image") { page.imageView?.drawable != null }
        val bar = activity.supportActionBar!!
        // The bar hides once the image is shown, and each tap on the image toggles it.
        waitFor("the bar hidden") { !bar.isShowing }
        page.imageView!!.performClick()
        waitFor("the bar shown") { bar.isShowing }
        page.imageView!!.performClick()
        waitFor("the bar hidden again") { !bar.isShowing }
        // A reload while the image's path is looked up leaves the image to the next completion.
        page.onCreateLoadView()
        page.onCreateContentCompleteView()
        page.onCreateLoadView()
        Thread.sleep(500)
        idle()
        page.onCreateContentCompleteView()
        waitFor("the image again") { page.imageView?.drawable != null }
    }

    @Test
    fun theMoviePagePlaysTheFileOnceDownloadedElseFromItsAddress() {
        val movie = item("movie-clip")
        // The saved original keeps isPackaged true. The stored copy sets it false, which makes the
        // page stream the movie from the platform.
        db { it.itemDao().insert(item("movie-clip").apply { isPackaged = false }) }
        val streamed = shown(openItem("movie-clip")) as TWXDetailPageMovie
        waitFor("the streamed movie") { streamed.moviePlayer?.url != null }
        // The stream address is the platform URL followed by
        // apps/<key>/items/movie-clip/content/clip.mp4.
        assertEquals(platform.url() + "apps/$key/items/movie-clip/content/clip.mp4", streamed.moviePlayer!!.url)
        controllers.last().pause().stop().destroy()

        // Storing the original again makes the page play the downloaded file from its local path.
        db { it.itemDao().insert(movie) }
        val activity = openItem("movie-clip")
        val local = shown(activity) as TWXDetailPageMovie
        waitFor("the movie") { local.moviePlayer?.url != null }
        assertEquals("file://" + movie.localPath(app), local.moviePlayer!!.url)
        // Leaving the page pauses it.
        local.moviePlayer!!.resume()
        // Turning the pager away from the movie page pauses the player that was playing.
        assertTrue(pager(activity).goToItem("image-harbour", 0, false))
        assertFalse(local.moviePlayer!!.isPlaying)
    }

    @Test
    fun theWebViewerFillsTheItemsTemplateAndFollowsItsLinks() {
        // The templates come with the project's resources.
        val resources = TWXDownloadProjectResourceJob(app, object : IProjectResourcesDownloadListener {
            override fun onProgress(progress: Int) {}
            override fun onError(responseCode: Int, t: Throwable?) = fail("resources: $t")
            override fun onNothingChanged() {}
        })
        thread { resources.run(key) }.join()
        val activity = stories()
        val page = shown(activity) as TWXDetailPageWebviewer
        val index = File(item("article-welcome").localFolderPath("index.html", app))
        // Shown once the web view has loaded it.
        waitFor("the article") { page.onFinishedLoading(); (page.mainLayout!!.getChildAt(0) as? TWXWebView)?.let { shadowOf(it).lastLoadedUrl } != null }
        val webView = page.mainLayout!!.getChildAt(0) as TWXWebView
        // The page loads the index.html written into the item's local folder.
        assertEquals("file://" + index.path, shadowOf(webView).lastLoadedUrl)
        val html = index.readText()
        // index.json's values, then the item's texts.
        assertTrue(html.contains("<p class=\"intro\">This article is written in HTML and filled from its template on the device.</p>"))
        assertTrue(html.contains("<h1>Welcome</h1><p>How the sample project is laid out.</p>"))
        assertTrue(html.contains("<p>The library shows"))
        assertTrue(html.contains("href=\"https://www.example.com/welcome\""))

        // A tp-device-info link is handled, and its result is passed to the callback named in the
        // query, here deviceInfo.
        assertTrue(page.shouldOverrideUrlLoading(webView, "tp-device-info://?callback=deviceInfo"))
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("deviceInfo({"))
        // The tp-open-in-device-browser=1 query makes the link open in an outside ACTION_VIEW
        // activity.
        page.shouldOverrideUrlLoading(webView, "https://www.example.com/?tp-open-in-device-browser=1")
        assertEquals(Intent.ACTION_VIEW, started(activity).action)
        // A PDF it links to is downloaded into the item's folder and shown.
        assertTrue(page.shouldOverrideUrlLoading(webView, platform.url() + "apps/$key/items/pdf-guide/content/guide.pdf"))
        val viewer = started(activity)
        assertEquals(TWXPdfViewActivity::class.java.name, viewer.component!!.className)
        // The PDF is stored under external/pdf in the linking item's folder.
        assertTrue(File(item("article-welcome").localFolder(app), "external/pdf/guide.pdf").exists())

        // A link that leaves the page is acted on once: an e-mail, an item of another collection.
        for ((link, started) in listOf("mailto:desk@harbour.example?subject=Tickets" to Intent.ACTION_SENDTO,
                "tp-item://pdf-guide" to TWXDetailCollectionActivity::class.java.name)) {
            assertTrue(page.shouldOverrideUrlLoading(webView, link))
            assertEquals(started, started(activity).let { it.action ?: it.component!!.className })
            // After 500 ms and an idle, no second activity may have started, so each link is acted
            // on only once.
            Thread.sleep(500)
            idle()
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        // A PDF whose file name holds a space is opened as well.
        assertTrue(page.shouldOverrideUrlLoading(webView, "webresource://my guide.pdf"))
        assertEquals(TWXPdfViewActivity::class.java.name, started(activity).component!!.className)

        // A page from elsewhere gets neither the reader's token nor the device.
        val answered = shadowOf(webView).lastEvaluatedJavascript
        webView.loadUrl("https://www.example.com/")
        for (scheme in listOf("tp-device-info", "tp-entitlements-get-token", "tp-get-custom-vars")) {
            // The three schemes are still intercepted on the foreign page, but no script result is
            // sent back to it.
            assertTrue(page.shouldOverrideUrlLoading(webView, "$scheme://?callback=leak"))
        }
        idle()
        assertEquals(answered, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun pagesHandNavigationToolsShareTocSwipingAndLinksToTheScreen() {
        val activity = stories()
        val page = shown(activity)
        // The loading view is detached once the first item has downloaded and is shown.
        waitFor("the item downloaded") { page.loadingLayout!!.parent == null }
        val pager = pager(activity)
        val bar = activity.supportActionBar!!
        page.onDetailPageHideNavigationTools()
        waitFor("the bar hidden") { !bar.isShowing }
        page.onDetailPageShowNavigationTools()
        waitFor("the bar shown") { bar.isShowing }

        page.onDetailPageShowShare()
        // The started intent wraps the share intent in EXTRA_INTENT. Its text is the item's title,
        // a newline, then its link.
        val share = started(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Welcome\nhttps://www.example.com/welcome", share.getStringExtra(Intent.EXTRA_TEXT))
        // The share menu entry builds the same text as the page's share call.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(TWXActivityKit.MENU_SHARE)))
        assertEquals("Welcome\nhttps://www.example.com/welcome",
                started(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // The table of contents lists the items; a tap goes to one.
        page.onDetailPageShowTOC()
        val toc = ShadowDialog.getLatestDialog() as AlertDialog
        val list = toc.listView
        // The TOC list follows the pager's order, so index 3 is the clip, and a tap on it moves
        // the pager to 3.
        assertEquals("Clip", list.adapter.getItem(3))
        list.performItemClick(null, 3, 3)
        idle()
        assertEquals(3, pager.currentItem)
        // The first TOC menu selection shows the dialog and the second one dismisses it.
        activity.onOptionsItemSelected(RoboMenuItem(TWXActivityKit.MENU_TOC))
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        activity.onOptionsItemSelected(RoboMenuItem(TWXActivityKit.MENU_TOC))
        assertFalse((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        val touch = { MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0) }
        page.onDisableSwiping()
        // With swiping disabled, the pager does not consume a touch; after onResetSwiping it does.
        assertFalse(pager.onTouchEvent(touch()))
        page.onResetSwiping()
        assertTrue(pager.onTouchEvent(touch()))

        // A link to another item of the collection turns the pager.
        page.onLoadURL("tp-item://image-harbour")
        // The link names an item of the same collection, so the pager turns to its position, 2.
        waitFor("the linked item") { pager.currentItem == 2 }
    }

    @Test
    fun theFullScreenMovieGetsWhatThePlayerHadAndItsExitReturns() {
        val host = start(android.app.Activity::class.java, Intent())
        TWXNavigator.navigateToFullscreenMovie(host, 4, "clip", 1500L, "file:///movies/clip.mp4", "clip-transition", false, true, true)
        val intent = shadowOf(host).nextStartedActivity
        val movie = start(TWXFullScreenMovieActivity::class.java, intent)
        // The player is the first child of the activity's content view.
        val player = (movie.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as TWXMoviePlayer
        assertEquals("file:///movies/clip.mp4", player.url)
        assertEquals(4, player.resizeMode)
        assertFalse(player.useController)
        assertEquals("clip-transition", player.transitionName)
        // The player starts at the 1500 ms position passed to the navigator.
        assertEquals(1500L, player.player!!.currentPosition)
        // Tapping the player's fullscreen button finishes the full-screen activity.
        player.findViewById<ImageView>(R.id.exo_fullscreen).performClick()
        assertTrue(movie.isFinishing)
    }
}
