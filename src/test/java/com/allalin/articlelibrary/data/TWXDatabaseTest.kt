/*
 * Tests the Room database and cache cleanup under Robolectric. setUp opens the database and
 * inserts the project "app", which every test item belongs to. tearDown closes the database and
 * clears the cache size property a test may set. Test bodies run through off, so Room work happens
 * off the main thread. Any exception inside, assertion failures included, comes back to the test
 * thread from get wrapped in ExecutionException.
 */
package com.allalin.articlelibrary.data

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXFileKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TWXDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var database: TWXDatabase

    /** Room refuses the main thread, as the app's own database tasks do. */
    private fun <T> off(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { block() }).get()

    @Before
    fun setUp() {
        database = TWXDatabaseHelper.getDatabase(context)!!
        off { database.projectsDao().insert(TWXProject("app")) }
    }

    @After
    fun tearDown() {
        TWXDatabaseHelper.closeDatabase()
        System.clearProperty("reader.maxCacheSize")
    }

    /**
     * The third argument is the offline flag; the others stay fixed for every collection built
     * here.
     */
    private fun collection(id: String, offline: Boolean) =
            TWXCollection(id, id, offline, true, false, false, true, false, null, null, null, "collection", "style")

    /**
     * A content item in project "app". visited sets lastVisit only when positive. size writes a
     * zero-filled file of that many bytes into the item's local folder and records it as
     * diskUsage.
     */
    private fun item(id: String, collectionId: String, sortOrder: Int, visited: Long = 0, size: Int = 0) = TWXContentItem().apply {
        this.id = id
        projectId = "app"
        this.collectionId = collectionId
        this.sortOrder = sortOrder
        contentType = "image"
        isPackaged = true
        if (visited > 0) lastVisit = Date(visited)
        if (size > 0) {
            val file = File(localFolder(context), "content.bin")
            file.parentFile!!.mkdirs()
            file.writeBytes(ByteArray(size))
            diskUsage = size.toLong()
        }
    }

    @Test
    fun screensReadACollectionsItemsInOrderWithTheirStylesAndLinkedCollections() = off {
        database.collectionsDao().insert(collection("root", false))
        database.collectionsDao().insert(collection("target", false))
        database.itemDao().insert(item("second", "root", 2))
        // Only "first" links to another collection, so the browse result should carry "target" on
        // it alone.
        database.itemDao().insert(item("first", "root", 1).apply { contentType = "collection-link"; targetCollectionId = "target" })
        database.itemStyleDao().insert(TWXItemStyle("first", "app", 0.5f, null, true, "bottom", "{{title}}", null, null, null, 0f,
                null, null, null, 0f, null, null))

        assertEquals(listOf("first", "second"), database.itemDao().getAllFromCollectionId("app", "root").map { it.id })
        val browsed = database.browseDao().getItems("root")
        assertEquals(listOf("first", "second"), browsed.map { it.item!!.id })
        assertEquals("target", browsed[0].collections!!.single().id)
        assertEquals(0.5f, browsed[0].itemStyle!!.single().cellHeightRatio)
        // An item with no stored style gets an empty list, not null.
        assertTrue(browsed[1].itemStyle!!.isEmpty())
        assertEquals(2, database.itemDao().getCountToc("app", "root"))
    }

    @Test
    fun cacheCleanupEvictsTheLeastRecentlyVisitedItemsButKeepsOfflineOnes() = off {
        // The limit is set below what the four items use. Each item writes 400 KiB, 1600 KiB in
        // all, so cleanup has to evict.
        System.setProperty("reader.maxCacheSize", "1")
        database.collectionsDao().insert(collection("loose", false))
        database.collectionsDao().insert(collection("kept", true))
        val size = 400 * 1024
        // Visit times 1000 < 2000 < 3000 < 4000 fix the least-recently-visited order: oldest,
        // offline, older, newest.
        database.itemDao().insert(item("oldest", "loose", 1, 1000, size))
        database.itemDao().insert(item("offline", "kept", 2, 2000, size))
        database.itemDao().insert(item("older", "loose", 3, 3000, size))
        database.itemDao().insert(item("newest", "loose", 4, 4000, size))

        // cleanupCache reports completion through the callback. The latch lets the test wait for
        // it, failing if it has not arrived after 10 seconds.
        val done = CountDownLatch(1)
        TWXCacheKit.cleanupCache(context, object : TWXCallback {
            override fun callback() = done.countDown()
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))

        val repository = TWXFileKit.localPath(context)
        // The two oldest items in the non-offline collection are evicted. "offline" is older than
        // "older" but survives because its collection is offline.
        assertFalse(File(repository, "oldest").exists())
        assertFalse(File(repository, "older").exists())
        assertTrue(File(repository, "offline").exists())
        assertTrue(File(repository, "newest").exists())
        // An evicted item's disk usage drops to 0 in the database, while a kept item's stays at
        // its size.
        assertEquals(0L, database.itemDao().getById("oldest")!!.diskUsage)
        assertEquals(size.toLong(), database.itemDao().getById("newest")!!.diskUsage)
    }
}
