/*
 * Robolectric tests that put a TWXPageCollectionView with a TWXArticleRecyclerPageAdapter for one
 * long page into a plain activity. They check where element views land and how they scroll, and
 * how multistate, image-sequence and sound holders start. Each test changes the page built in
 * setUp, then calls show, which attaches the view at 300x400 px and scale 0.5 and idles the main
 * looper so layout and binding finish before any assertion. The Listener answers the adapter's
 * questions: it records which image-sequence frame numbers are asked for and points backgrounds,
 * thumbnails and sounds at paths under /missing. Picasso's singleton is set once per test JVM
 * through the companion flag, because Picasso refuses a second setSingletonInstance.
 */
package com.allalin.pageslibrary

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXState
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.models.background.TWXTumb
import com.allalin.pageslibrary.viewholders.button.TWXButtonViewHolder
import com.allalin.pageslibrary.viewholders.imageSequence.TWXImageSequenceViewHolder
import com.allalin.pageslibrary.viewholders.movie.TWXMovieViewHolder
import com.allalin.pageslibrary.viewholders.multistate.TWXMultistateViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.multistate.TWXMultistateView
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.allalin.pdflibrary.handler.TWXPdfIHandler
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * A long page laid out by TWXPageCollectionView in an activity, 300x400 px at scale 0.5.
 */
@RunWith(RobolectricTestRunner::class)
class PageCollectionViewTest {

    /** The article screen's side: no page is visible, so backgrounds are fetched (and missing) only on a resume. */
    private class Listener : TWXArticleRecyclerPageAdapter.AdapterListener {
        /**
         * Frame numbers passed to getImageSequenceUrl, in call order; a test clears it to watch
         * only the requests made after a given point.
         */
        val sequenceFrames = ArrayList<Int>()
        /**
         * Folder that frame files are resolved against; it starts at a path with no files in it,
         * so frames cannot load until a test points it at its temporary folder.
         */
        var frames = File("/missing")
        override fun isPageVisible(pageNumber: Int) = false
        /**
         * Any exception the adapter reports fails the test at once instead of being swallowed.
         */
        override fun onArticlePageException(e: Exception?) = throw AssertionError(e)
        override fun getButtonNormalUrl(button: TWXButton): String? = null
        override fun getButtonClickUrl(button: TWXButton): String? = null
        override fun onButtonClicked(action: TWXAction?) {}
        override fun getBackgroundUrl(backgroundImage: TWXBackgroundImage, scale: Double) = "file:///missing/background.png"
        override fun getMovieHolderPlayer(element: TWXTwixlElement?): Player? = null
        override fun onPlay(player: Player?, element: TWXTwixlElement?) {}
        override fun onPause(player: Player?, element: TWXTwixlElement?) {}
        override fun getVideoUrlPlayer(element: TWXMovie): String? = null
        /**
         * A sound URL is given even though the file is absent; the sound tests put their own
         * player on the holder.
         */
        override fun getSoundUrlPlayer(element: TWXSound): String? = "file:///missing/sound.mp3"
        override fun onFullscreenClicked(player: TWXMoviePlayer?, element: TWXTwixlElement?) {}
        override fun unbindMovieHolderPlayer(element: TWXTwixlElement?) = false
        override fun onMultistateDoubleTap(view: TWXMultistateView?, multistate: TWXMultistate?) {}
        override fun getWebviewUrl(element: TWXWebviewer): String? = null
        override fun onLoadOverrideWebviewUrl(url: String?, model: TWXWebviewer?, webView: WebView?, shouldOpenExternally: Boolean) = false
        override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {}
        override fun onHideCustomView(webView: WebView?) {}
        /**
         * Records the number, then resolves the frame under frames; for number 11 that is
         * frames/frame11.png.
         */
        override fun getImageSequenceUrl(sequence: TWXImageSequence?, number: Int): File? {
            sequenceFrames.add(number)
            return File(frames, "frame$number.png")
        }
        override fun getTumbUrl(tumb: TWXTumb) = File("/missing/thumb.jpg")
        override fun getPdfFile(webviewer: TWXWebviewer?): File? = null
        override val pdfHandler: TWXPdfIHandler? = null
    }

    /**
     * JUnit makes a new test-class instance per test, so every test starts with its own empty
     * sequenceFrames.
     */
    private val listener = Listener()
    /**
     * Gives each test its own directory, deleted after the test.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: Activity
    private lateinit var page: TWXPage

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so show can set its content
        // view.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The flag lives in the companion object, so it survives across test instances where a
        // per-instance field would not.
        if (!picassoSet) {
            Picasso.setSingletonInstance(Picasso.Builder(activity).build())
            picassoSet = true
        }
        // Top 0, bottom 1200, left 0, right 600: at scale 0.5 the page is 600 px high and 300 px
        // wide, the same width as the view.
        page = TWXPage("p1", 0.0, 1200.0, 0.0, 600.0)
        page.isLongPage = true
        // Button at 800–900 down and 100–200 across, which is 400–450 px down and 50–100 px across
        // at scale 0.5.
        page.addButtons(arrayListOf(TWXButton("b1", 800.0, 900.0, 100.0, 200.0)))
    }

    /**
     * Builds a fresh view on every call; the looper idle lets the posted layout and binding run,
     * so holders exist when the caller looks them up.
     */
    private fun show(page: TWXPage): TWXPageCollectionView {
        val view = TWXPageCollectionView(activity)
        view.setScale(0.5)
        view.setAdapter(TWXArticleRecyclerPageAdapter(activity, page, listener, 0))
        // The FrameLayout parent holds the view at exactly 300x400 px whatever the activity's
        // window size.
        activity.setContentView(FrameLayout(activity).apply { addView(view, ViewGroup.LayoutParams(300, 400)) })
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    @Test
    fun elementsArePlacedAtTheirScaledFramesAndScrollWithinThePage() {
        val view = show(page)
        // Holders are looked up by the element's id.
        val button = view.getItemViewHolder("b1") as TWXButtonViewHolder
        val item = button.itemView
        // Left 100 × 0.5 = 50, top 800 × 0.5 = 400, width (200 − 100) × 0.5 = 50, height (900 −
        // 800) × 0.5 = 50.
        assertEquals(listOf(50, 400, 50, 50), listOf(item.left, item.top, item.width, item.height))
        assertTrue(view.layoutManager.isVerticalBegin())

        // 400 − 150 = 250; the view can scroll at most 600 − 400 = 200 px, so 150 is neither at
        // the start nor at the end.
        view.scrollBy(0, 150)
        assertEquals(250, item.top)
        assertFalse(view.layoutManager.isVerticalBegin() || view.layoutManager.isVerticalEnd())

        // The page is 600 px high at this scale, so it stops 200 px down.
        view.scrollBy(0, 1000)
        assertEquals(200, item.top)
        assertTrue(view.layoutManager.isVerticalEnd())

        // Back at the top the button returns to its unscrolled 400.
        view.goToTopOfPage(false)
        assertEquals(400, item.top)
        assertTrue(view.layoutManager.isVerticalBegin())

        // An unknown id gives null rather than throwing.
        assertNull(view.getItemViewHolder("no such element"))
    }

    @Test
    fun multistateStartsAtItsInitialSlide() {
        // A 200x200 multistate with three states named one, two and three.
        val multistate = TWXMultistate("m1", 0.0, 200.0, 0.0, 200.0)
        for (name in listOf("one", "two", "three")) {
            multistate.states.add(TWXState("state_$name", 0.0, 200.0, 0.0, 200.0).apply { this.name = name })
        }
        // The initial slide is written in upper case while the names are lower case, so the match
        // the assertion needs ignores case; it picks the second state, index 1.
        multistate.initialSlide = "TWO"
        page.multistates.add(multistate)

        val view = show(page)
        val holder = view.getItemViewHolder("m1") as TWXMultistateViewHolder
        // The holder ends up with a single adapter whose media holder is that second state.
        assertEquals(1, holder.adapters.size)
        assertSame(multistate.states[1], holder.adapters[0].getMediaHolder())
    }

    @Test
    fun reverseImageSequenceFirstShowsItsLastFrame() {
        val sequence = TWXImageSequence("q1", 0.0, 100.0, 0.0, 100.0)
        // Twelve frames numbered 0 to 11.
        sequence.count = 12
        sequence.isReverse = true
        page.imagessequences.add(sequence)

        show(page)
        // A reverse sequence asks for count − 1 = 11 first.
        assertEquals(11, listener.sequenceFrames.first())
    }

    @Test
    fun aHolderReboundToAForwardSequencePlaysItFromItsFirstFrame() {
        // The first sequence runs backwards on its own every 100 ms.
        page.imagessequences.add(TWXImageSequence("q1", 0.0, 100.0, 0.0, 100.0).apply { count = 12; isReverse = true; isAutoPlay = true; interval = 100f })
        val view = show(page)
        // Pointed at the temporary folder only after show, so frames requested from here on exist
        // on disk as 2x2 PNGs named frame0.png to frame11.png.
        listener.frames = folder.root
        for (i in 0 until 12) ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", File(folder.root, "frame$i.png"))
        // Clears the requests made while q1 was first shown.
        listener.sequenceFrames.clear()

        // The holder is shown again for another sequence before the first one's next step.
        val forward = TWXImageSequence("q2", 0.0, 100.0, 0.0, 100.0).apply { count = 3; isAutoPlay = true; interval = 100f }
        (view.getItemViewHolder("q1") as TWXImageSequenceViewHolder).onBind(forward, view.adapter as TWXArticleRecyclerPageAdapter, false)
        // A second of looper time at a 100 ms interval is room for many steps, yet the assertion
        // wants exactly 0, 1, 2: the forward sequence asks for each of its three frames once, in
        // order, and no later frame of the reversed q1 is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(0, 1, 2), listener.sequenceFrames)
    }

    @Test
    fun aSoundPlayingWhenThePagePausedPlaysAgainOnceTheBackgroundIsIn() {
        page.sounds.add(TWXSound("s1", 0.0, 50.0, 0.0, 50.0))
        val view = show(page)
        val holder = view.getItemViewHolder("s1") as TWXMovieViewHolder
        // A real ExoPlayer is put on the holder's view and released at the end of the test.
        holder.baseView.player = SimpleExoPlayer.Builder(activity).build()
        // A click on the holder starts playback; pausing the view must then stop it.
        holder.onClick(null)
        view.onPause()
        assertFalse(holder.isPlaying)
        // Resumed, the page asks for its background again; once that is in (or failed), it plays.
        view.onResume()
        // Polls up to 250 rounds, each sleeping 20 ms of wall time and advancing the looper 20 ms,
        // so work off the main thread gets real time while posted callbacks still run; any stops
        // at the first round that sees playback.
        assertTrue((1..250).any { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); holder.isPlaying })
        holder.baseView.player!!.release()
    }

    @Test
    fun soundOnAPageGetsAPlayerWithItsControls() {
        page.sounds.add(TWXSound("s1", 0.0, 50.0, 0.0, 50.0))

        val view = show(page)
        val holder = view.getItemViewHolder("s1") as TWXMovieViewHolder
        // The control layout holds the top bar the player shows and hides.
        holder.baseView.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_SHOW)
        // Show mode makes the close image visible.
        assertEquals(View.VISIBLE, holder.baseView.findViewById<View>(R.id.img_close).visibility)
        holder.baseView.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_HIDE)
        // Hide mode takes view2 out of the layout as GONE, not just invisible.
        assertEquals(View.GONE, holder.baseView.findViewById<View>(R.id.view2).visibility)
    }

    companion object {
        /**
         * Set to true after the first setUp in the JVM.
         */
        private var picassoSet = false
    }
}
