package com.allalin.articlelibrary.ui.detail

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ReaderTestHost
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.movie.TWXFullScreenMovieActivity
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.pageslibrary.adapter.TWXArticleViewPagerAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.viewholders.background.TWXBackgroundViewHolder
import com.allalin.pageslibrary.viewholders.background.TWXTumbnailHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.viewholders.movie.TWXMovieViewHolder
import com.allalin.pageslibrary.viewholders.multistate.TWXMultistateViewHolder
import com.allalin.pageslibrary.viewholders.pdf.TWXPdfViewHolder
import com.allalin.pageslibrary.viewholders.scrollable.TWXScrollableHolder
import com.allalin.pageslibrary.viewholders.webview.TWXWebViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.multistate.TWXMultistateContainer
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.pdflibrary.TWXPdfViewActivity
import com.allalin.pdflibrary.view.TWXPdfViewer
import com.google.android.exoplayer2.Player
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.math.abs

/**
 * The sample article ("indesign-cover-story") as the detail screen opens it: drawn for real
 * (native graphics), so the colours of the sample's placeholder art tell which file a view shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TWXDetailPageArticleTest {
    private val host = ReaderTestHost()
    private lateinit var detail: TWXDetailCollectionActivity
    private lateinit var article: TWXDetailPageArticle
    private val pages get() = article.pagesView!!
    private val folder get() = File(article.contentItem!!.localPath(host.app))

    @Before
    fun openTheSampleArticle() {
        // The native graphics look up the buffer classes on this thread (first done on another, they abort).
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        var loaded: Any? = null
        ApplicationCalls.application(host.app, "sample-app-key", null, true, object : TWXRetroCallback<Void?>() {
            override fun onResponse(code: Int, body: Void?) { loaded = code }
            override fun onFailure(t: Throwable?) { loaded = t }
        })
        host.settle { loaded != null }
        val (project, item, collection) = host.database {
            Triple(it.projectsDao().getById("sample-app-key")!!, it.itemDao().getById("indesign-cover-story")!!, it.collectionsDao().getById("stories"))
        }
        TWXNavigator.navigateToContentItem(item, collection, project, 0, Robolectric.buildActivity(Activity::class.java).setup().get())
        detail = host.open(host.nextStarted()!!)
        val pager = detail.findViewById<TWXDetailViewPager>(R.id.my_viewpager)!!
        assertTrue(host.settle(60) {
            (pager.getCurrentDetailPage() as? TWXDetailPageArticle)?.pagesView?.adapter != null
        })
        article = pager.getCurrentDetailPage() as TWXDetailPageArticle
        assertTrue(host.settle { tiles(page(0)).all(::drawn) })
    }

    @After
    fun tearDown() = host.close()

    private fun page(number: Int): TWXPageCollectionView = (pages.adapter as TWXArticleViewPagerAdapter).getView(number)

    @Suppress("UNCHECKED_CAST")
    private fun <T : TWXBaseViewHolder<*>> holder(id: String): T = pages.getItemViewHolder(id) as T

    private fun show(number: Int) {
        pages.showPage(number, false)
        host.settle { pages.currentItem == number && page(number).childCount > 0 }
    }

    private fun tiles(collection: RecyclerView) = (0 until collection.childCount).map { collection.getChildAt(it) }
            .filter { collection.getChildViewHolder(it) is TWXBackgroundViewHolder }

    /** Showing a picture of its own (not the one-pixel placeholder). */
    private fun drawn(view: View?) = (((view as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.width ?: 0) > 1

    /** The colour an image view shows at a point given as fractions of its size. */
    private fun colour(view: View, x: Float = 0.5f, y: Float = 0.5f): Int {
        val bitmap = ((view as ImageView).drawable as BitmapDrawable).bitmap
        return bitmap.getPixel((bitmap.width * x).toInt(), (bitmap.height * y).toInt()) and 0xFFFFFF
    }

    private fun near(expected: Int, actual: Int) = listOf(16, 8, 0).all { abs((expected shr it and 255) - (actual shr it and 255)) <= 8 }

    private fun assertColour(expected: Int, actual: Int) = assertTrue("%06X is not %06X".format(actual, expected), near(expected, actual))

    private fun touch(view: View, action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    private fun started(): Intent = host.nextStarted()!!

    private fun wait(seconds: Int) = host.settle(seconds) { false }

    private fun click(id: String) = holder<TWXBaseViewHolder<*>>(id).baseView.performClick()

    private fun tap(view: View, at: Long = SystemClock.uptimeMillis()) {
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun drag(view: View, vararg points: Pair<Float, Float>) {
        val start = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20L * i, action, x, y, 0))
        }
    }

    private val slides get() = holder<TWXMultistateViewHolder>("slides").baseView.multistateView

    /** Waits for the slideshow to show the state, as it does once the state's background is in. */
    private fun slideShown(state: Int) = assertTrue("state $state", host.settle(5) { slides.currentSlide == state })

    @Test
    fun pagesAreShownOneAtATimeInAVerticalPagerThatSwipesAndLinksTurn() {
        assertEquals(TWXViewPager.ORIENTATION_VERTICAL, pages.getOrientation())
        assertEquals(3, pages.pagesCount)
        // Each page a collection of its elements, the page scaled to the screen's width.
        assertEquals(320.0 / 768, page(0).layoutManager.getScale(), 1e-9)

        // A drag up by more than a twelfth of the height turns one page.
        drag(pages, 160f to 400f, 160f to 300f, 160f to 200f, 160f to 100f)
        assertTrue(host.settle { pages.currentItem == 1 })
        show(0)
        click("to-page-3")
        assertTrue(host.settle { pages.currentItem == 2 })
        // A link to a page of this item from elsewhere (the screen's navigator) turns it too.
        article.onLoadURL("tp-pagelink://indesign-cover-story/2")
        assertTrue(host.settle { pages.currentItem == 1 })
    }

    @Test
    fun backgroundsAndThumbnailsAreDrawnFromTheArticlesFiles() {
        val tiles = tiles(page(0))
        val thumbs = (0 until page(0).childCount).map { page(0).getChildAt(it) }.filter { page(0).getChildViewHolder(it) is TWXTumbnailHolder }
        // The page's PDF page, drawn by the PDF SDK, in rows of 300 points at the page's scale.
        assertEquals(listOf(125, 125, 125, 52), tiles.map { it.height })
        assertTrue(tiles.all { it.width == 320 })
        assertColour(0xE3F2FD, colour(tiles[0], 0.1f, 0.1f))
        assertColour(0x90CAF9, colour(tiles[1]))
        // The thumbnail under it, in slices as tall as the page is wide.
        assertEquals(listOf(320, 107), thumbs.map { it.height })
        assertTrue(host.settle { thumbs.all { drawn(it) } })
        assertColour(0x90CAF9, colour(thumbs[0]))

        // The next page draws the PDF's next page, and its own thumbnail.
        show(1)
        val next = tiles(page(1)).first()
        assertTrue(host.settle { drawn(next) })
        assertColour(0xE8F5E9, colour(next, 0.1f, 0.1f))
    }

    @Test
    fun buttonsShowTheirImagesAndOpenWhatTheirActionsName() {
        val next = holder<TWXBaseViewHolder<*>>("next").baseView
        assertTrue(host.settle { near(0xFB8C00, colour(next)) })
        touch(next, MotionEvent.ACTION_DOWN, 5f, 5f)
        assertTrue(host.settle { near(0xE65100, colour(next)) })
        touch(next, MotionEvent.ACTION_UP, 5f, 5f)
        assertTrue(host.settle { near(0xFB8C00, colour(next)) })

        show(1)
        click("weblink")
        assertEquals(Intent.ACTION_VIEW to "https://www.example.com/", started().let { it.action to it.dataString })
        // A PDF in a web overlay opens in the PDF screen.
        click("overlay-pdf")
        assertEquals(TWXPdfViewActivity::class.java.name, started().component!!.className)
        // A movie plays over the page until closed.
        click("overlay-movie")
        val overlay = article.mainLayout!!.getChildAt(article.mainLayout!!.childCount - 1) as ViewGroup
        val player = overlay.getChildAt(0) as TWXMoviePlayer
        assertEquals("file://$folder/WebResources/clip.mp4", player.url)
        assertTrue(player.isPlaying)
        detail.onBackPressed()
        assertNull(overlay.parent)
        assertFalse(player.isPlaying)
        // A web page in a dialog.
        click("overlay-web")
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(dialog.isShowing)
        val web = (dialog.findViewById<View>(android.R.id.content) as ViewGroup).let { content ->
            ((content.getChildAt(0) as ViewGroup).getChildAt(0)) as TWXWebView
        }
        assertEquals("file://$folder/WebResources/page.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aSlideshowPlaysSwipesTogglesOnATapAndOpensFullScreenOnADoubleTap() {
        // Autoplay moves on a state each interval.
        val first = slides.currentSlide
        slideShown((first + 1) % 3)
        // A tap stops it.
        tap(slides)
        wait(1)
        val stopped = slides.currentSlide
        wait(2)
        assertEquals(stopped, slides.currentSlide)
        // A swipe to the left shows the next state.
        drag(slides, 200f to 60f, 150f to 60f, 60f to 60f)
        slideShown((stopped + 1) % 3)
        // A double tap shows the slideshow over the page, at the state shown; back closes it.
        val at = SystemClock.uptimeMillis()
        tap(slides, at)
        tap(slides, at + 100)
        val overlay = article.mainLayout!!.getChildAt(article.mainLayout!!.childCount - 1) as ViewGroup
        val full = overlay.getChildAt(0) as TWXMultistateContainer
        assertTrue(host.settle { full.multistateView.currentSlide == slides.currentSlide })
        assertTrue(article.onBackPressed())
        assertNull(overlay.parent)
    }

    @Test
    fun imageSequencesPlayToggleOnATapAndScrubOnASwipe() {
        val sequence = holder<TWXBaseViewHolder<*>>("sequence").baseView
        val frames = listOf(0xF4511E, 0xFDD835, 0x3949AB)
        val seen = HashSet<Int>()
        host.settle(5) { if (drawn(sequence)) seen.add(colour(sequence)); seen.size == 3 }
        assertEquals(frames.toSet(), seen)
        // A tap pauses it.
        tap(sequence)
        wait(1)
        val paused = colour(sequence)
        wait(1)
        assertEquals(paused, colour(sequence))
        // The other one (reversed) starts at its last frame and goes back a frame for each third of
        // its width swiped to the left.
        val scrubber = holder<TWXBaseViewHolder<*>>("scrubber").baseView
        assertEquals(frames[2], colour(scrubber))
        drag(scrubber, 120f to 60f, 60f to 60f, -20f to 60f, -20f to 60f)
        assertEquals(frames[1], colour(scrubber))
    }

    @Test
    fun aScrollableIsANestedPageCollectionThatPagesAndZoomsAsItsModelSays() {
        show(2)
        val strip = holder<TWXScrollableHolder>("strip").baseView
        assertTrue(strip.isPagingEnabled && strip.isScalable)
        assertEquals(2, strip.layoutManager.getScrollDirection())
        assertEquals(320.0 / 768 * Math.sqrt(0.5), strip.minScale, 1e-6)
        // Its own elements: its background from its file, and a button the page finds in it.
        val background = tiles(strip).single()
        assertTrue(host.settle { drawn(background) })
        assertColour(0x6D4C41, colour(background, 0.5f, 0.5f))
        val link = holder<TWXBaseViewHolder<*>>("strip-link").baseView
        val left = link.left
        strip.scrollBy(100, 0)
        assertEquals(left - 100, link.left)
        link.performClick()
        assertTrue(host.settle { pages.currentItem == 0 })
    }

    @Test
    fun webViewersShowAMovieAPdfOrAWebPageByTheirAddress() {
        show(2)
        assertEquals("file://$folder/WebResources/clip.mp4", holder<TWXMovieViewHolder>("viewer-movie").baseView.url)
        val pdf = holder<TWXPdfViewHolder>("viewer-pdf").baseView as TWXPdfViewer
        assertEquals(1, pdf.pageCount)
        assertNull(article.controller!!.articleException)
        assertEquals("file://$folder/WebResources/page.html", shadowOf(holder<TWXWebViewHolder>("viewer-web").baseView).lastLoadedUrl)
    }

    @Test
    fun moviesAndSoundsPlayInlineWithTheControllersPlayers() {
        show(1)
        val movie = holder<TWXMovieViewHolder>("5")
        // It fades in and plays after its delay, and at its end goes back to its poster frame.
        assertTrue(host.settle(5) { movie.isPlaying && movie.baseView.alpha == 1f })
        assertTrue(host.settle(5) { !movie.isPlaying && movie.baseView.alpha == 0f })
        // A tap on the poster plays it again.
        tap(movie.baseView)
        assertTrue(host.settle { movie.isPlaying })
        // The sound loops; a tap plays it, and the movie pauses for it.
        val sound = holder<TWXMovieViewHolder>("6")
        assertEquals(Player.REPEAT_MODE_ONE, sound.baseView.player!!.repeatMode)
        tap(sound.baseView)
        assertTrue(host.settle { sound.isPlaying })
        assertFalse(movie.isPlaying)
        // Full screen: the movie's screen with its file.
        movie.baseView.findViewById<View>(R.id.exo_fullscreen).performClick()
        val intent = started()
        assertEquals(TWXFullScreenMovieActivity::class.java.name, intent.component!!.className)
        assertEquals(File(folder, "WebResources/clip.mp4").path, intent.getStringExtra("movie.player.uri"))
    }

    @Test
    fun buttonActionsReachTheElementTheyName() {
        slides.stopPlaying()
        click("third")
        slideShown(2)
        // Their actions loop.
        click("next")
        slideShown(0)
        click("previous")
        slideShown(2)

        show(1)
        val movie = holder<TWXMovieViewHolder>("5")
        click("movie-play")
        assertTrue(movie.isPlaying)
        click("movie-pause")
        assertFalse(movie.isPlaying)
        click("movie-resume")
        assertTrue(movie.isPlaying)
        click("movie-stop")
        assertFalse(movie.isPlaying)
        val sound = holder<TWXMovieViewHolder>("6")
        click("sound-toggle")
        assertTrue(sound.isPlaying)
        click("sound-toggle")
        assertFalse(sound.isPlaying)
        // An action naming no element does nothing.
        article.controller!!.onButtonClicked(TWXAction("", 0.0, 0.0, 0.0, 0.0).apply { actionWidget = "movie"; option = "play"; this.movie = 9.0 })
        assertFalse(movie.isPlaying)
    }

    @Test
    fun aSlideshowStartsAtItsInitialStateAndGoesToStatesByName() {
        slides.stopPlaying()
        val holder = holder<TWXMultistateViewHolder>("slides")
        holder.onReset(false, null)
        slideShown(1)
        holder.goTo(TWXAction("", 0.0, 0.0, 0.0, 0.0).apply { slide = "THREE" })
        slideShown(2)
        // An unknown name goes to the first state.
        holder.goTo(TWXAction("", 0.0, 0.0, 0.0, 0.0).apply { slide = "four" })
        slideShown(0)
    }

    @Test
    fun imageSequenceFramesAreNamedBasepathAndAThreeDigitNumber() {
        val sequence = TWXImageSequence("q", 0.0, 1.0, 0.0, 1.0).apply { basepath = "sequence/frame"; format = "png" }
        val controller = article.controller!!
        assertEquals(listOf("frame_002.png", "frame_042.png", "frame_123.png"), listOf(2, 42, 123).map { controller.getImageSequenceUrl(sequence, it).name })
        assertEquals(File(folder, "sequence/frame_002.png"), controller.getImageSequenceUrl(sequence, 2))
    }
}
