/*
 * Exercises the library screen through ReaderTestHost, which launches the reader, opens started
 * activities, edits the Room database and waits for pending work with settle. The view helpers
 * walk the view tree: list picks the first visible RecyclerView under a root, cells takes its
 * laid-out children, and texts reads its visible TextViews in tree order. Tests change database
 * rows and then redraw or reopen a collection screen so the change shows. They check cells, menus,
 * paywall starts, offline downloads and analytics submissions.
 */
package com.allalin.articlelibrary.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ReaderTestHost
import androidx.test.platform.app.InstrumentationRegistry
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.pdflibrary.TWXPdfViewActivity
import org.json.JSONObject
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TWXLibraryActivityTest {
    /**
     * One host for each test; tearDown closes it.
     */
    private val host = ReaderTestHost()
    private val key = "sample-app-key"

    @After
    fun tearDown() = host.close()

    /**
     * Launching starts the launcher, which starts the library screen. That started intent is
     * opened, and the helper waits until the content list has drawn cells.
     */
    private fun library(): TWXLibraryActivity {
        host.launch()
        val library = host.open<TWXLibraryActivity>(host.nextStarted()!!)
        host.settle { cells(library.activityBrowseBinding.contentFrame).isNotEmpty() }
        return library
    }

    /**
     * A screen can hold several RecyclerViews, such as the drawer menu's. shownIn keeps the one
     * visible inside root, and first() throws if there is none.
     */
    private fun list(root: View) = root.viewsOf(RecyclerView::class.java).first { it.shownIn(root) }

    /** Visible up to root, whether or not root itself shows (a closed drawer). */
    private fun View.shownIn(root: View): Boolean = visibility == View.VISIBLE && (this === root || (parent as? View)?.shownIn(root) == true)

    /**
     * Only the children the RecyclerView has laid out, not every adapter item, so tests that need
     * totals read adapter.itemCount instead.
     */
    private fun cells(root: View): List<View> = list(root).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Depth first with the view itself first, so root is included when it matches.
     */
    private fun <T : View> View.viewsOf(type: Class<T>): List<T> {
        val found = ArrayList<T>()
        if (type.isInstance(this)) found.add(type.cast(this)!!)
        if (this is ViewGroup) for (i in 0 until childCount) found.addAll(getChildAt(i).viewsOf(type))
        return found
    }

    /**
     * Texts come in tree order, which take(2) and the list comparisons rely on.
     */
    private fun texts(view: View) = view.viewsOf(TextView::class.java).filter { it.shownIn(view) }.map { it.text.toString() }

    /**
     * Read from the database on each call, so later row changes such as isOffline are seen.
     */
    private fun collection(id: String): TWXCollection = host.database { it.collectionsDao().getById(id)!! }

    /** A collection's screen, as the library opens it. */
    private fun open(id: String): TWXLibraryActivity {
        // Both extras are read at call time, so row edits made before open are in the new screen's
        // data.
        val intent = Intent(host.app, TWXLibraryActivity::class.java)
                .putExtra("project", host.database { it.projectsDao().getById(key) })
                .putExtra("collection", collection(id))
        return host.open(intent)
    }

    @Test
    fun browsesTheRootCollectionAsCellsOfTheLibraryStyle() {
        val library = library()
        assertEquals(6, list(library.activityBrowseBinding.contentFrame).adapter!!.itemCount)
        val first = cells(library.activityBrowseBinding.contentFrame)[0]
        assertEquals(listOf("Stories", "An article, a layout, an image and a movie, one after another."), texts(first).take(2))
        // The library style's background image.
        assertTrue(list(library.activityBrowseBinding.contentFrame).background is BitmapDrawable)
        // Drawn again, the list keeps one listener that redraws the image.
        val list = list(library.activityBrowseBinding.contentFrame)
        // Reaches View's private listener info, then its layout-change listener list, and counts
        // the listeners currently registered on the list.
        val listeners = { View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(list)
                .let { it.javaClass.getDeclaredField("mOnLayoutChangeListeners").apply { isAccessible = true }.get(it) as List<*> }.size }
        // The redraw must end the refresh and leave the count unchanged, so displayFreeCollections
        // does not add another layout listener each time it runs.
        val before = listeners()
        library.activityBrowseBinding.swipeRefreshLayout.isRefreshing = true
        library.displayFreeCollections(library.activityBrowseBinding.contentFrame)
        assertTrue(host.settle { !library.activityBrowseBinding.swipeRefreshLayout.isRefreshing })
        assertEquals(before, listeners())
    }

    @Test
    fun aCellWithoutAStyleIsDroppedAndTheListIsToldOfIt() {
        val library = library()
        host.database {
            // The copy under a new id joins the library, and the original then moves away, so the
            // library still holds six items, one of which has no style of its own.
            it.itemDao().insert(it.itemDao().getById("web-site")!!.apply { id = "web-unstyled" })
            it.itemDao().insert(it.itemDao().getById("web-site")!!.apply { collectionId = "elsewhere" })
        }
        val frame = library.activityBrowseBinding.contentFrame
        val adapter = list(frame).adapter!!
        // told starts at the count before the redraw and follows the insert and remove
        // notifications; reaching 5 shows the adapter announced the dropped cell instead of only
        // changing itemCount.
        var told = adapter.itemCount
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told -= itemCount }
        })
        val project = host.database { it.projectsDao().getById(key)!! }
        val style = host.database { it.collectionStyleDao().getFromCollectionStyleId(key, project.libraryCollectionStyleId) }
        // Without the library's cell style, each item is drawn by its own, which the new one lacks.
        frame.viewsOf(TWXCollectionView::class.java).single().configureWithCollection(library, project, collection("library"), style, library, false)
        assertTrue(host.settle { adapter.itemCount == 5 })
        assertEquals(5, told)
    }

    @Test
    fun anErrorViewShowsOneMessageAtATimeWithOrWithoutAButton() {
        val view = TWXErrorWithButtonView(host.app, "Offline", "Could not load", "", null)
        view.configureWithErrorTopMessage("Nothing has been downloaded yet.")
        // Only the top message shows; the title and description are hidden.
        assertEquals(listOf("Nothing has been downloaded yet."), texts(view))
        view.configureWithError("Error", "Try again later", "")
        // configureWithError replaces the top message with the title and description.
        assertEquals(listOf("Error", "Try again later"), texts(view))
    }

    @Test
    fun tappingACollectionLinkOpensItsCollection() {
        val library = library()
        // The first cell is the Stories collection link.
        cells(library.activityBrowseBinding.contentFrame)[0].performClick()
        assertEquals("stories", host.nextStarted()!!.getParcelableExtra<TWXCollection>("collection")!!.id)
    }

    @Test
    fun pullToRefreshReloadsTheConfigurationAndRedraws() {
        val library = library()
        // Moving web-site away leaves five items. The older etag makes the stored configuration
        // differ from the platform's, so the refresh reloads it and web-site returns, giving six.
        host.database {
            it.itemDao().insert(it.itemDao().getById("web-site")!!.apply { collectionId = "elsewhere" })
            it.projectsDao().insert(it.projectsDao().getById(key)!!.apply { jsonEtag = "old" })
        }
        library.recreateListAfterChange()
        assertEquals(5, list(library.activityBrowseBinding.contentFrame).adapter!!.itemCount)

        val swipe = library.activityBrowseBinding.swipeRefreshLayout
        // The listener is private in SwipeRefreshLayout; calling onRefresh directly does what a
        // pull would, without simulating the drag.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(host.settle { list(library.activityBrowseBinding.contentFrame).adapter!!.itemCount == 6 })
        assertFalse(swipe.isRefreshing)
    }

    /**
     * Waits for five items, the count after one of the six root items has moved away; the caller's
     * assertion then checks the result.
     */
    private fun TWXLibraryActivity.recreateListAfterChange() {
        displayFreeCollections(activityBrowseBinding.contentFrame)
        host.settle { list(activityBrowseBinding.contentFrame).adapter!!.itemCount == 5 }
    }

    @Test
    fun theMenuButtonOpensTheDrawerAndWithoutItReloadAndSettingsShow() {
        val library = library()
        val menu = shadowOf(library).optionsMenu
        // With the hamburger menu, item 6 exists and item 2 does not; selecting item 6 opens the
        // drawer.
        assertTrue(menu.findItem(6) != null && menu.findItem(2) == null)
        library.onOptionsItemSelected(menu.findItem(6))
        host.settle { library.activityBrowseBinding.menuDrawerLayout.isDrawerOpen(library.activityBrowseBinding.hamburgerContainer) }
        assertTrue(library.activityBrowseBinding.hamburgerContainer.getChildAt(0) is TWXMenuView)

        // A new screen is opened so the changed project row is in its extras.
        host.database { it.projectsDao().insert(it.projectsDao().getById(key)!!.apply { useHamburgerMenu = false }) }
        val plain = open("library")
        val plainMenu = shadowOf(plain).optionsMenu
        assertTrue(plainMenu.findItem(2) != null && plainMenu.findItem(1) != null && plainMenu.findItem(6) == null)
        // Without the hamburger menu, the drawer is locked closed, so it can't be swiped open
        // either.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, plain.activityBrowseBinding.menuDrawerLayout.getDrawerLockMode(plain.activityBrowseBinding.hamburgerContainer))
        // Settings get the screen's collection, which their subscriptions' paywall needs.
        plain.onOptionsItemSelected(plainMenu.findItem(1))
        assertEquals("library", shadowOf(plain).nextStartedActivity.getParcelableExtra<TWXCollection>("collection")!!.id)
    }

    @Test
    fun theMenuSearchesTheItemsAndListsTheDownloadedCollections() {
        val library = library()
        val menu = library.activityBrowseBinding.hamburgerContainer.getChildAt(0) as TWXMenuView
        // No collection is offline yet, so the drawer's downloaded list shows the
        // nothing-downloaded text.
        assertTrue(host.settle { texts(menu).contains(library.getString(com.allalin.articlelibrary.R.string.contentitems_nothing_downloaded)) })

        // Typing a query switches the menu's list to matching items.
        menu.viewsOf(EditText::class.java).single().setText("harbour")
        assertTrue(host.settle { cells(menu).any { texts(it).contains("Harbour") } })

        // Once premium is offline, clearing the query brings back the downloaded list, which now
        // holds Premium.
        host.database { it.collectionsDao().insert(it.collectionsDao().getById("premium")!!.apply { isOffline = true }) }
        menu.viewsOf(EditText::class.java).single().setText("")
        assertTrue(host.settle { cells(menu).any { texts(it).contains("Premium") } })
    }

    @Test
    fun aBoughtCollectionGoesOfflineOnALongPressAndBackOnlineFromItsMenu() {
        val library = library()
        // The purchase comes first. The long press then opens the premium screen, and its download
        // marks the collection offline and writes pdf-annual.
        host.buy("com.example.sample.premium")
        cells(library.activityBrowseBinding.contentFrame).first { texts(it).contains("Premium") }.performLongClick()
        val premium = host.open<TWXLibraryActivity>(host.nextStarted()!!)
        assertTrue(host.settle(30) { collection("premium").isOffline })
        val file = File(TWXFileKit.localPath(host.app), "pdf-annual")
        assertTrue(file.exists())

        // Selecting this item returns the collection online and deletes its downloaded file.
        premium.onOptionsItemSelected(RoboMenuItem(5))
        assertTrue(host.settle { !collection("premium").isOffline && !file.exists() })
    }

    @Test
    fun aPaidItemIsRefusedByThePlatformUntilThisDeviceBoughtItsCollection() {
        library()
        val premium = open("premium")
        host.nextStarted() // the paywall, which can't sell here
        host.settle { cells(premium.activityBrowseBinding.contentFrame).isNotEmpty() }
        // A lambda so the same steps run twice, before and after the purchase: click the Annual
        // report cell, then open the detail screen it starts.
        val tap = {
            cells(premium.activityBrowseBinding.contentFrame).first { texts(it).contains("Annual report") }.performClick()
            host.open<TWXDetailCollectionActivity>(host.nextStarted()!!)
        }
        val page = tap().findViewById<TWXDetailViewPager>(R.id.my_viewpager).getCurrentDetailPage()!!
        // The error layout is attached to the page once the platform refuses the download.
        assertTrue(host.settle { page.errorLayout?.parent != null })
        assertEquals("This item's collection has not been bought on this device",
                page.errorLayout!!.findViewById<TextView>(R.id.my_description).text.toString())
        val file = File(TWXFileKit.localPath(host.app), "pdf-annual")
        // A refused download leaves no file behind.
        assertFalse(file.exists())
        // The reader leaves with Cancel, which ends the download.
        page.loadingLayout!!.findViewById<View>(R.id.cancelButton).performClick()

        host.buy("com.example.sample.premium")
        // The purchase is reported to the platform exactly once, with the app's version.
        assertEquals("1.0", host.platform.recorded("purchases").single().fields()["app_version"])
        tap()
        // After buying, the same tap ends in the PDF viewer with the file downloaded.
        assertEquals(TWXPdfViewActivity::class.java.name, host.nextStarted()!!.component!!.className)
        assertTrue(file.exists())
    }

    @Test
    fun paidAndSignInCollectionsOpenThePaywallFreeOnesDoNot() {
        library()
        open("members")
        // Opening the members collection starts TWXDialogActivity as its paywall.
        val paywall = host.nextStarted()!!
        assertEquals(TWXDialogActivity::class.java.name, paywall.component!!.className)
        assertEquals(4, paywall.getIntExtra("fragment.index", -1))
        open("premium")
        assertEquals(TWXDialogActivity::class.java.name, host.nextStarted()!!.component!!.className)
        open("stories")
        // A null result means the free collection started no activity.
        assertNull(host.nextStarted(2))
    }

    @Test
    fun aLaunchRecordsASessionAndTheViewsOfCollectionsAndItemsSubmittedOnTheFirstBackground() {
        val library = library()
        cells(library.activityBrowseBinding.contentFrame)[0].performClick()
        val stories = host.open<TWXDetailCollectionActivity>(host.nextStarted()!!)
        // The library's view, the stories' and their first item's.
        host.settle { host.database { it.query("SELECT * FROM analytics_data", null).use { c -> c.count } } >= 3 }
        // Pausing the top screen counts as going to the background, which submits the stored
        // analytics.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(stories)
        assertTrue(host.settle { host.platform.recorded("analytics-submit").isNotEmpty() })

        val submitted = JSONObject(host.platform.recorded("analytics-submit").single().body()).getJSONObject("analyticsData")
        assertEquals(1, submitted.getJSONArray("sessions").length())
        val views = submitted.getJSONArray("views").let { views -> List(views.length()) { views.getJSONObject(it) } }
        // Pairs each view's type with its item uuid, falling back to its collection uuid.
        val seen = views.map { it.getString("view_type") to (it.getString("content_item_uuid").ifEmpty { it.getString("collection_uuid") }) }
        // containsAll allows other views besides these three; the printed pairs are the failure
        // message.
        assertTrue(seen.toString(), seen.containsAll(listOf("collection" to "library", "collection" to "stories", "content-item" to "article-welcome")))
    }

    @Test
    fun aCollectionWithoutItemsShowsTheEmptyView() {
        library()
        // Moves every library item to another collection, leaving the library empty.
        host.database { db -> db.itemDao().getAllFromCollectionId(key, "library").forEach { db.itemDao().insert(it.apply { collectionId = "elsewhere" }) } }
        val empty = open("library")
        val frame = empty.activityBrowseBinding.contentFrame
        assertTrue(host.settle { frame.viewsOf(TWXErrorWithButtonView::class.java).single().isShown })
        // The list stays in the layout but is hidden while the empty view shows.
        assertFalse(frame.viewsOf(RecyclerView::class.java).single().isShown)
    }
}
