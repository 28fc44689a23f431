/*
 * Robolectric end-to-end tests of TWXPdfViewActivity reached the way the app reaches it. Before
 * each test the sample project is loaded through ApplicationCalls from ReaderTestHost's platform.
 * A test then writes a PDF with PDFBox at the pdf-guide item's local path and opens it through
 * TWXNavigator, so the viewer gets the intent a tap on the item would send. Helpers read the
 * fragment's PDFViewCtrl page, the "n / total" label and the toolbar menu, and drive gestures with
 * MotionEvents followed by idling the main looper. The tests cover paging, overview, search,
 * outline, sharing and speech, links inside the PDF, and PDFs linked from pages, including
 * downloads through TWXExternalPDFDownloadProgressActivity.
 */
package com.allalin.pdflibrary

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.MotionEvent
import android.view.Menu
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.ReaderTestHost
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXExternalPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.base.TWXProgressView
import com.allalin.articlelibrary.ui.detail.article.util.TWXPdfUtil
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.google.android.material.button.MaterialButton
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.zaltero.sdk.PDFViewCtrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import java.time.Duration

/**
 * The PDF viewer as the app opens it: the sample project's PDF item (pdf-guide, in the library
 * collection) with a document the test makes in its place, and PDF links from pages.
 */
@RunWith(RobolectricTestRunner::class)
class TWXPdfViewActivityTest {
    /**
     * One host per test instance supplies the application, the database and the platform server;
     * tearDown closes it.
     */
    private val host = ReaderTestHost()
    private val app = host.app
    /**
     * The project id used for the load call, the project lookup and the download URLs.
     */
    private val key = "sample-app-key"
    /**
     * Search and speech assertions rely on these words: "banana" is on the first two pages only,
     * and each page's text is what is read aloud.
     */
    private val pageTexts = listOf("apple banana", "banana cherry", "cherry date")
    /**
     * One letter-size portrait page per text, so the default PDF has three pages.
     */
    private val letters = pageTexts.map { PDRectangle.LETTER }
    /**
     * Index 0 goes to the upper third of a page, 1 to the middle and 2 to the lower, matching
     * tapThird's argument.
     */
    private val links = listOf("tp-pagelink://article/3", "tp-history-back://", "tp-item://web-hours")

    @Before
    fun loadProject() {
        // Holds the status code on success or the throwable on failure; settle waits until either
        // arrives, and a throwable also fails the 200 check.
        var result: Any? = null
        ApplicationCalls.application(app, key, null, true, object : TWXRetroCallback<Void?>() {
            override fun onResponse(code: Int, body: Void?) {
                result = code
            }

            override fun onFailure(t: Throwable?) {
                result = t
            }
        })
        host.settle { result != null }
        assertEquals(200, result)
    }

    @After
    fun tearDown() = host.close()

    /**
     * Each getter queries the database again on every access.
     */
    private val project get() = host.database { it.projectsDao().getById(key)!! }
    private val item: TWXContentItem get() = host.database { it.itemDao().getById("pdf-guide")!! }
    private val collection: TWXCollection get() = host.database { it.collectionsDao().getById("library")!! }

    /**
     * One page per text (portrait unless given sizes); with outline, an entry per page; with
     * links, the page's upper, middle and lower thirds link to the links above; with jumps, the
     * first page links to the last by a destination and the last to the second by a go-to action.
     */
    private fun makePdf(file: File, outline: Boolean = false, links: Boolean = false, sizes: List<PDRectangle> = letters, jumps: Boolean = false): File {
        // PDFBox on Android needs its resource loader set up before documents are made.
        PDFBoxResourceLoader.init(app)
        val document = PDDocument()
        val root = PDDocumentOutline()
        for ((index, size) in sizes.withIndex()) {
            val page = PDPage(size)
            document.addPage(page)
            PDPageContentStream(document, page).use {
                it.beginText()
                it.setFont(PDType1Font.HELVETICA, 12f)
                // Text starts 72 points from the left and 92 below the top edge, since PDF y grows
                // upward.
                it.newLineAtOffset(72f, size.height - 92f)
                // Pages past the three texts get "page N", 1-based.
                it.showText(pageTexts.getOrElse(index) { "page ${index + 1}" })
                it.endText()
            }
            if (links) page.annotations = this.links.mapIndexed { third, uri ->
                PDAnnotationLink().apply {
                    // PDRectangle takes x, y, width, height; on a 792-point letter page third 0
                    // covers y 528–792 (the top), third 1 covers 264–528 and third 2 covers 0–264.
                    rectangle = PDRectangle(0f, size.height * (2 - third) / 3, size.width, size.height / 3)
                    action = PDActionURI().apply { this.uri = uri }
                } as PDAnnotation
            }
            // Outline entries are built for every page but attached to the document only when
            // outline is set.
            root.addLast(PDOutlineItem().apply {
                title = "Chapter ${index + 1}"
                destination = PDPageFitDestination().apply { setPage(page) }
            })
        }
        if (outline) document.documentCatalog.documentOutline = root
        // Page 0 links straight to page 2 by a destination and page 2 to page 1 by a go-to action;
        // both links cover the whole media box, so any tap on those pages hits them.
        if (jumps) document.pages.toList().let { pages ->
            val to = { index: Int -> PDPageFitDestination().apply { setPage(pages[index]) } }
            pages[0].annotations = listOf(PDAnnotationLink().apply { rectangle = pages[0].mediaBox; destination = to(2) } as PDAnnotation)
            pages[2].annotations = listOf(PDAnnotationLink().apply { rectangle = pages[2].mediaBox; action = PDActionGoTo().apply { destination = to(1) } } as PDAnnotation)
        }
        // The item's folder may not exist yet.
        file.parentFile!!.mkdirs()
        document.save(file)
        document.close()
        return file
    }

    /** A plain screen of the app to start others from. */
    private fun screen(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Waits up to the given seconds for the next activity started from the screen; the shadow
     * hands each started intent out once, and null means nothing was started.
     */
    private fun startedFrom(from: Activity, seconds: Int = 20): Intent? {
        var next: Intent? = null
        host.settle(seconds) { next = shadowOf(from).nextStartedActivity; next != null }
        return next
    }

    /**
     * Fails the test when nothing was started.
     */
    private fun started(from: Activity): Intent = startedFrom(from)!!

    /** The item's document (made by the test) opened as a tap on the item does, on the page. */
    private fun open(page: Int = 0, outline: Boolean = false, links: Boolean = false, sizes: List<PDRectangle> = letters, jumps: Boolean = false): TWXPdfViewActivity {
        // Read once so the file and the navigation use the same row.
        val item = item
        makePdf(File(item.localPath(app)), outline, links, sizes, jumps)
        val from = screen()
        // The page is zero-based: page 2 of three shows as "3 / 3".
        TWXNavigator.navigateToContentItem(item, collection, project, page, from)
        return viewer(started(from))
    }

    private fun viewer(intent: Intent): TWXPdfViewActivity {
        // Guards that the navigation targeted the viewer before it is opened.
        assertEquals(TWXPdfViewActivity::class.java.name, intent.component!!.className)
        val activity = host.open<TWXPdfViewActivity>(intent)
        // Gives the fragment looper time to load the document before helpers read from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun TWXPdfViewActivity.fragmentView(): View =
        supportFragmentManager.findFragmentById(R.id.fragment_manager)!!.requireView()

    private fun TWXPdfViewActivity.pdfView(): PDFViewCtrl = fragmentView().findViewById<PDFViewCtrl>(R.id.pdf_view_ctrl)!!

    private fun TWXPdfViewActivity.shownPage(): Int = pdfView().currentPage

    private fun TWXPdfViewActivity.menu(): Menu = findViewById<Toolbar>(R.id.action_bar).menu

    private fun TWXPdfViewActivity.pageNumber(): String = fragmentView().findViewById<TextView>(R.id.page_number).text.toString()

    /**
     * Every event shares the down time and comes 10 ms after the one before it; the first is DOWN,
     * the last UP and any between MOVE, so two equal points make a tap.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        for ((index, point) in points.withIndex()) {
            val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + index * 10L, action, point.first, point.second, 0))
        }
        // A tap counts once the wait for a second tap is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Drags from 80% to 20% of the width at mid height, a leftward swipe.
     */
    private fun swipeLeft(view: View) = touch(view, view.width * 0.8f to view.height / 2f, view.width * 0.5f to view.height / 2f, view.width * 0.2f to view.height / 2f)

    /** A tap on the page's upper (0), middle (1) or lower (2) third. */
    private fun tapThird(view: View, third: Int) = touch(view, view.width / 2f to view.height * (0.3f + 0.2f * third), view.width / 2f to view.height * (0.3f + 0.2f * third))

    @Test
    fun aPdfItemOpensOnTheAskedPageWithTitleBackAndAToolbarThatATapToggles() {
        val activity = open(page = 2)

        assertEquals(2, activity.shownPage())
        assertEquals("3 / 3", activity.pageNumber())
        val title = activity.supportActionBar!!.title as Spanned
        assertEquals("Guide", title.toString())
        // single() fails unless the title carries exactly one RelativeSizeSpan, and its factor is
        // 1.
        assertEquals(1F, title.getSpans(0, title.length, RelativeSizeSpan::class.java).single().sizeChange)
        // The toolbar starts hidden, and a tap on the page brings it up.
        assertFalse(activity.supportActionBar!!.isShowing)
        activity.pdfView().performClick()
        assertTrue(activity.supportActionBar!!.isShowing)
        // The home button finishes the viewer.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFileThatIsNoPdfEndsTheActivityWithResult101() {
        val from = screen()
        // Text where a PDF belongs.
        File(item.localPath(app)).apply { parentFile!!.mkdirs() }.writeText("this is not a pdf")
        TWXNavigator.navigateToContentItem(item, collection, project, 0, from)
        val activity = viewer(started(from))

        assertTrue(activity.isFinishing)
        assertEquals(101, shadowOf(activity as Activity).resultCode)
    }

    @Test
    fun aSwipeTurnsThePageAndLandscapeShowsTwoUpOnlyWhenAllPagesArePortrait() {
        val activity = open()
        swipeLeft(activity.pdfView())
        assertEquals("2 / 3", activity.pageNumber())

        // Only activities created after this switch are in landscape.
        RuntimeEnvironment.setQualifiers("+land")
        val portrait = PDRectangle.LETTER
        val landscape = PDRectangle(792f, 612f)
        val twoUp = open(page = 1, sizes = listOf(portrait, portrait, portrait, portrait))
        // Asked for page 1 of four portrait pages, the viewer reports page 0, and one swipe moves
        // it to 2: two pages per step.
        assertEquals(0, twoUp.shownPage())
        swipeLeft(twoUp.pdfView())
        assertEquals(2, twoUp.shownPage())
        // A landscape page, the one before the last too, keeps one page at a time.
        assertEquals(1, open(page = 1, sizes = listOf(portrait, portrait, landscape, portrait)).shownPage())
    }

    @Test
    fun aTapOnAPageOfTheOverviewShowsThatPage() {
        val activity = open()

        // Idling lays out the overview list: one entry per page, three here.
        shadowOf(activity).clickMenuItem(R.id.action_overview)
        shadowOf(Looper.getMainLooper()).idle()
        val pageList = activity.fragmentView().findViewById<RecyclerView>(R.id.page_list)
        assertEquals(3, pageList.adapter!!.itemCount)
        // The entry at position 1 opens page 1.
        pageList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, activity.shownPage())
    }

    /** Typed into the toolbar's search field. */
    private fun search(activity: TWXPdfViewActivity, text: String): ListView {
        val searchItem = activity.menu().findItem(R.id.action_search)
        // The search view exists only once the item is expanded; setQuery without submit takes the
        // path typing takes.
        searchItem.expandActionView()
        (searchItem.actionView as SearchView).setQuery(text, false)
        // The search waits for typing to pause: half a second of the wall clock, a second of the looper's.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val results = activity.fragmentView().findViewById<ListView>(R.id.search_list)!!
        val panel = activity.fragmentView().findViewById<View>(R.id.search_panel)
        // Waits up to 5 s for the search panel, which opens both with and without matches.
        host.settle(5) { panel.visibility == View.VISIBLE }
        return results
    }

    @Test
    fun searchSaysThatNoneMatchedOrListsThePagesOfAWordAndAResultGoesToItsPage() {
        val activity = open()

        val none = search(activity, "zebra")
        // No match leaves the list empty and shows the empty notice.
        assertEquals(0, none.count)
        assertEquals(View.VISIBLE, activity.fragmentView().findViewById<View>(R.id.search_empty).visibility)

        // Upper-case BANANA finds the lower-case word; each result reads as a 1-based page number,
        // a colon and the page text.
        val results = search(activity, "BANANA")
        assertEquals(listOf("1: apple banana", "2: banana cherry"), (0 until results.count).map { results.getItemAtPosition(it).toString() })
        // The second result is page 2, zero-based 1; picking it closes the panel and keeps the
        // viewer open.
        results.performItemClick(results, 1, 1)
        assertEquals(1, activity.shownPage())
        assertEquals(View.GONE, activity.fragmentView().findViewById<View>(R.id.search_panel).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theTableOfContentsListsTheOutlineAndGoesToAnEntrysPage() {
        val activity = open(outline = true)
        val toc = activity.fragmentView().findViewById<ListView>(R.id.toc_list)
        // The table of contents is filled from the outline before it is ever shown.
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), (0 until toc.count).map { toc.getItemAtPosition(it).toString() })

        assertTrue(activity.menu().findItem(R.id.action_toc).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_toc)
        assertEquals(View.VISIBLE, toc.visibility)
        // Picking Chapter 3 goes to zero-based page 2 and hides the list again.
        toc.performItemClick(toc, 2, 2)
        assertEquals(2, activity.shownPage())
        assertEquals(View.GONE, toc.visibility)

        // With no outline the list stays empty and its menu item is hidden.
        val withoutOutline = open()
        assertEquals(0, withoutOutline.fragmentView().findViewById<ListView>(R.id.toc_list).count)
        assertFalse(withoutOutline.menu().findItem(R.id.action_toc).isVisible)
    }

    @Test
    fun shareSendsTheItemAndPlayReadsThePageAloudUntilPaused() {
        // Zero-based page 1 holds "banana cherry".
        val activity = open(page = 1)
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val share = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The share is a chooser whose inner intent carries text starting with the item's title.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Guide"))

        shadowOf(activity).clickMenuItem(R.id.action_play)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow speech engine does not report readiness by itself, so the test signals
        // success before speech can start.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("banana cherry", speech.lastSpokenText.trim())
        // While speaking, the play item shows the pause icon, and it returns to play once stopped.
        assertEquals(R.drawable.ic_pause, shadowOf(activity.menu().findItem(R.id.action_play).icon).createdFromResId)
        shadowOf(activity).clickMenuItem(R.id.action_play)
        assertTrue(speech.isStopped)
        assertEquals(R.drawable.ic_play, shadowOf(activity.menu().findItem(R.id.action_play).icon).createdFromResId)
    }

    @Test
    fun linksInThePdfGoToAPageBackAndToAnotherItemOfTheCollection() {
        // The swipe first moves from page 0 to 1.
        val activity = open(links = true)
        val view = activity.pdfView()
        swipeLeft(view)
        tapThird(view, 0)
        assertEquals(2, activity.shownPage())
        // Back where the reader was before the link: the swipe was recorded, the link's jump not.
        tapThird(view, 1)
        assertEquals(1, activity.shownPage())

        tapThird(view, 2)
        val next = started(activity)
        assertEquals(TWXDetailCollectionActivity::class.java.name, next.component!!.className)
        assertEquals("web-hours", next.getParcelableExtra<TWXContentItem>("contentItem")!!.id)
        assertEquals(0, next.getIntExtra("page", -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksWithADestinationOrAGoToActionTurnToTheirPageWithoutTogglingTheToolbar() {
        val activity = open(jumps = true)
        tapThird(activity.pdfView(), 1)
        // The destination on the first page leads to the last page, then the go-to action there
        // leads to the second.
        assertEquals("3 / 3", activity.pageNumber())
        tapThird(activity.pdfView(), 1)
        assertEquals("2 / 3", activity.pageNumber())
        // Neither link tap brought up the toolbar a plain tap shows.
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun pdfLinksOfPagesOpenLocalFilesAtOnceAndDownloadRemoteOnes() {
        val item = item
        // Relative webresource URLs resolve inside the item's WebResources folder.
        val folder = item.localFolder(app)
        val from = screen()
        val local = makePdf(File(folder, "WebResources/local.pdf"))
        // A relative webresource URL and an absolute file URL reach the same file, and the page
        // argument 1 is passed on unchanged in the options.
        for (url in listOf("webresource://local.pdf", "file://" + local.path)) {
            TWXPdfUtil.handlePdf(project, collection, folder, from, item, url, 1)
            val options = started(from).getParcelableExtra<TWXPdfReaderOptions>(TWXPdfViewActivity.EXTRA_PDF_OPTIONS)!!
            assertEquals(local.path, options.path)
            assertEquals(1, options.page)
        }

        // A remote URL on the host's server is downloaded first.
        val remote = host.platform.url() + "apps/$key/items/pdf-guide/content/guide.pdf"
        TWXPdfUtil.handlePdf(project, collection, folder, from, item, remote, 0)
        val downloaded = viewer(started(from))
        // The download is kept under external/pdf with the URL's file name, and the one-page
        // document opens.
        assertEquals(File(folder, "external/pdf/guide.pdf").path, downloaded.intent.getParcelableExtra<TWXPdfReaderOptions>(TWXPdfViewActivity.EXTRA_PDF_OPTIONS)!!.path)
        assertEquals("1 / 1", downloaded.pageNumber())
    }

    @Test
    fun anExternalPdfDownloadsWithProgressThenOpensUnlessCancelled() {
        val url = host.platform.url() + "apps/$key/items/pdf-guide/content/guide.pdf"
        val from = screen()
        // The progress screen comes first and starts the viewer itself once the download is done.
        TWXNavigator.navigateToExternalPdfController(project, url, from)
        val progress = host.open<TWXExternalPDFDownloadProgressActivity>(started(from))
        val viewer = viewer(started(progress))
        // Finished, the progress bar is at 100 and the progress screen closes.
        assertEquals(100, progress.findViewById<TWXProgressView>(com.allalin.articlelibrary.R.id.progressBar).progress)
        assertTrue(progress.isFinishing)
        assertEquals("1 / 1", viewer.pageNumber())

        // A server that holds its answer back: the download is still going when Cancel is tapped, and ends after.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val answer = CountDownLatch(1)
        val pdf = makePdf(File(app.cacheDir, "external.pdf")).readBytes()
        // A daemon thread cannot keep the JVM alive; it reads request lines up to the blank line,
        // waits for the latch, then writes a raw HTTP response with the PDF.
        thread(isDaemon = true) {
            server.accept().use {
                it.getInputStream().bufferedReader().let { request -> while (!request.readLine().isNullOrEmpty()) continue }
                answer.await()
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${pdf.size}\r\nConnection: close\r\n\r\n".toByteArray() + pdf)
            }
        }
        server.use {
            TWXNavigator.navigateToExternalPdfController(project, "http://127.0.0.1:${server.localPort}/external.pdf", from)
            val cancelled = host.open<TWXExternalPDFDownloadProgressActivity>(started(from))
            var cancel: MaterialButton? = null
            // Polls until the cancel button has been inflated.
            host.settle { cancel = cancelled.findViewById(com.allalin.articlelibrary.R.id.cancelButton); cancel != null }
            cancel!!.performClick()
            assertTrue(cancelled.isFinishing)
            // The answer is released only after Cancel, so the download is still going at the tap.
            answer.countDown()
            // The transfer still completes into the cache as test.pdf, yet nothing is started from
            // the cancelled screen within 2 s.
            assertTrue(host.settle { File(TWXFileKit.cachePath(app), "test.pdf").length() == pdf.size.toLong() })
            assertNull(startedFrom(cancelled, 2))
        }

        // An error page is no PDF: the screen closes and opens nothing.
        TWXNavigator.navigateToExternalPdfController(project, host.platform.url() + "missing.pdf", from)
        val refused = host.open<TWXExternalPDFDownloadProgressActivity>(started(from))
        // Waits until the screen closes by itself after the failed download.
        assertTrue(host.settle { refused.isFinishing })
        assertNull(startedFrom(refused, 2))
    }
}
