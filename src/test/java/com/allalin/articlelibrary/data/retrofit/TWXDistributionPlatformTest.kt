package com.allalin.articlelibrary.data.retrofit

import android.os.Looper
import com.allalin.articlelibrary.data.download.jobs.TWXDownloadArticleJob
import com.allalin.articlelibrary.data.download.jobs.TWXDownloadProjectResourceJob
import com.allalin.articlelibrary.data.download.jobs.TWXSearchDBDownloadJob
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.standin.PlatformStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The app's calls to the distribution platform, against its stand-in (stubs/server) and the sample project.
 */
@RunWith(RobolectricTestRunner::class)
class TWXDistributionPlatformTest {
    private val context = RuntimeEnvironment.getApplication()
    private val key = "sample-app-key"
    private lateinit var platform: PlatformStandIn

    @Before
    fun startPlatform() {
        platform = PlatformStandIn.start()
        System.setProperty("reader.apiUrl", platform.url())
    }

    @After
    fun stopPlatform() {
        TWXDatabaseHelper.closeDatabase()
        System.clearProperty("reader.apiUrl")
        platform.close()
    }

    /** Loads the configuration and waits for the callback, which comes on the main thread. */
    private fun load(appKey: String): Any? {
        // Holds the status code on success or the Throwable on failure. It stays null if neither
        // has arrived when idleUntil gives up, which makes the caller's assertEquals fail.
        var result: Any? = null
        ApplicationCalls.application(context, appKey, null, true, object : TWXRetroCallback<Void?>() {
            override fun onResponse(code: Int, body: Void?) {
                result = code
            }

            override fun onFailure(t: Throwable?) {
                result = t
            }
        })
        idleUntil { result != null }
        return result
    }

    /** Callbacks come on the main thread. */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // The condition is checked before any wait, so an already-true condition returns at once.
        // Otherwise the loop idles the main looper every 20 ms for up to 20 s, about 1000 rounds.
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Room refuses the main thread. */
    private fun <T> background(block: (TWXDatabase) -> T): T {
        var result: Result<T>? = null
        // join makes the result visible to the test thread. runCatching plus getOrThrow rethrows
        // there any exception from the block, assertion failures included, so they fail the test.
        thread { result = runCatching { block(TWXDatabaseHelper.getDatabase(context)!!) } }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun storesTheConfigurationAndGets304WhileItIsUnchanged() {
        // The first load stores the configuration and returns 200.
        assertEquals(200, load(key))
        background { database ->
            val project = database.projectsDao().getById(key)
            assertEquals("Sample Reader", project.title)
            assertEquals(platform.url() + "entitlements/$key", project.entitlementsUrl)
            // The stored ETag is what lets the second load below come back 304. A next full reload
            // in the future shows the load scheduled one.
            assertTrue(project.jsonEtag!!.isNotEmpty() && project.nextFullReload!!.after(Date()))
            val collections = database.collectionsDao().getAll().associateBy { it.id }
            assertTrue(collections["library"]!!.isRoot)
            assertEquals("detail", collections["stories"]!!.openCollectionAs)
            assertEquals(listOf("article-welcome", "indesign-cover-story", "image-harbour", "movie-clip"),
                    database.itemDao().getAllFromCollectionId(key, "stories").map { it.id })
            val article = database.itemDao().getById("article-welcome")
            assertEquals(platform.url() + "apps/$key/media/cover-article.png", article.getCoverImageUrl(false, 0, 0))
            assertTrue(article.hasContent && article.contentSize > 0)
            // Members' items need an entitlement token.
            assertFalse(database.itemDao().getById("article-members").hasContent)
            assertEquals("{{title}}", database.itemStyleDao().getById(key, "article-welcome").tocStyle!!.tocTitleText)
        }
        // Nothing changed on the platform, so the same load now returns 304.
        assertEquals(304, load(key))
    }

    @Test
    fun anUnknownAppKeyFails() {
        // Here load returns the failure's Throwable. A numeric code would make the cast throw.
        assertEquals("Invalid app key", (load("no-such-key") as Throwable).message)
    }

    @Test
    fun downloadsItemsAndResumesWhatAPausedDownloadLeft() {
        assertEquals(200, load(key))
        val project = background { it.projectsDao().getById(key) }
        val stories = background { it.collectionsDao().getById("stories") }
        // An article comes as a zip of its folder, unpacked into the item's folder.
        val article = background { it.itemDao().getById("article-welcome") }
        // The job's run is called directly on a background thread, so it has finished before the
        // folder is checked.
        background { TWXDownloadArticleJob(context, "article", project, stories, article, false).run() }
        val index = JSONObject(File(article.localFolderPath("index.json", context)).readText())
        assertEquals("Welcome to the sample project", index.getString("title"))

        // A paused download left the first bytes of an image: the job asks for the rest.
        val image = background { it.itemDao().getById("image-harbour") }
        // The item's download URL is fetched the way the job would and downloaded whole, to have
        // the expected bytes.
        val response = ApplicationCalls.uriForDownload(context, key, image.id, TWXRetrofitBase.getBaseValues(context))
        val url = JSONObject(response.body()!!.string()).getString("url")
        val whole = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()
        assertEquals(image.contentSize, whole.size.toLong())
        File(image.localFolder(context)).mkdirs()
        // Only the first 1000 bytes go into the temporary file, standing for an interrupted
        // transfer.
        File(image.localTempPath(context)).writeBytes(whole.copyOf(1000))
        background { TWXDownloadArticleJob(context, "image", project, stories, image, false).run() }
        // The job finished the partial file, and the result matches the whole download byte for
        // byte.
        assertArrayEquals(whole, File(image.filePath(context)).readBytes())
        // The download URL the job used is recorded on the item.
        assertEquals(url, background { it.itemDao().getById(image.id).contentUrlString })
    }

    @Test
    fun registrationsThatThePlatformRefusesReachTheCallerAsFailures() {
        val failures = mutableListOf<String?>()
        val callback = object : TWXRetroCallback<RegisterModel>() {
            override fun onFailure(t: Throwable?) {
                failures += t?.message
            }
        }
        RegisterCalls.register(context, key, "", callback)
        RegisterCalls.registerTestDevice(context, TWXProject("no-such-key"), callback)
        idleUntil { failures.size == 2 }
        // A set because the two callbacks may arrive in either order. The empty token gives "The
        // token is missing" and the unknown project gives "Invalid app key".
        assertEquals(setOf("The token is missing", "Invalid app key"), failures.toSet())
    }

    @Test
    fun aTransferThatTheNetworkResetsIsRetriedUpToTheLimitAndADownloadedItemIsNotFetchedAgain() {
        assertEquals(200, load(key))
        val project = background { it.projectsDao().getById(key) }
        val stories = background { it.collectionsDao().getById("stories") }
        // Items of their own, which no other download asks this platform for.
        val image = background { it.itemDao().getById("image-harbour") }.apply { id = "reset-image" }
        // A platform whose transfers go as the script says: "reset" sends a part, then resets the connection.
        val script = LinkedBlockingQueue(listOf("reset", "reset", "whole") + List(7) { "reset" })
        // Counts every file transfer the server starts, whether it is reset or whole.
        val transfers = AtomicInteger()
        val content = ByteArray(50_000) { it.toByte() }
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val url = "http://127.0.0.1:${server.localPort}/"
        thread(isDaemon = true) {
            runCatching {
                while (true) server.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList().first()
                    val out = socket.getOutputStream()
                    val head = "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: "
                    // Item download requests get a JSON body pointing at this server's /file path.
                    if (request.contains("/items/reset-")) {
                        val body = "{\"url\":\"${url}file\"}".toByteArray()
                        out.write("$head${body.size}\r\n\r\n".toByteArray() + body)
                    } else if (request.startsWith("GET /file ")) {
                        transfers.incrementAndGet()
                        // The script has 10 entries, so transfers 1 to 10 follow it. After that
                        // poll returns null, which counts as whole.
                        val reset = script.poll() == "reset"
                        // A reset reply announces the full length but sends only 1000 bytes.
                        out.write("$head${content.size}\r\n\r\n".toByteArray() + if (reset) content.copyOf(1000) else content)
                        if (reset) {
                            Thread.sleep(300)
                            // The short pause lets the partial body go out first. A zero linger
                            // time then makes the socket's close reset the connection instead of
                            // ending it cleanly.
                            socket.setSoLinger(true, 0)
                        }
                    } else {
                        out.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".toByteArray())
                    }
                }
            }
        }
        System.setProperty("reader.apiUrl", url)
        try {
            // The first run reports its reset; the second run retries its reset, and the retry completes.
            val flaky = TWXDownloadArticleJob(context, "flaky", project, stories, image, false)
            // First run: transfer 1 is reset, the first script entry.
            background { flaky.run() }
            // Second run: transfer 2 is reset and its retry, transfer 3, gets the whole content.
            // runCatching lets the test go on to check the file either way.
            background { runCatching { flaky.run() } }
            assertArrayEquals(content, File(image.filePath(context)).readBytes())
            assertEquals(3, transfers.get())
            background { TWXDownloadArticleJob(context, "again", project, stories, image, false).run() }
            // A job for an item whose file is complete starts no transfer, so the count stays at
            // 3.
            assertEquals(3, transfers.get())

            // Transfers that always fail are retried five times, and then the job ends.
            val pdf = background { it.itemDao().getById("pdf-guide") }.apply { id = "reset-pdf" }
            val failing = TWXDownloadArticleJob(context, "failing", project, stories, pdf, false)
            background { failing.run() }
            background { runCatching { failing.run() } }
            // The failing item uses the remaining seven script entries, all resets: 3 + 7 = 10.
            assertEquals(10, transfers.get())
            assertTrue(failing.isFinished)
        } finally {
            // Closing the socket makes accept throw in the server thread. runCatching absorbs it
            // and the thread ends.
            server.close()
        }
    }

    @Test
    fun downloadsTheResourcesOnceAndASearchDatabaseThatFindsItems() {
        assertEquals(200, load(key))
        // Records, in order, each completed run (progress 100), each error and each run that found
        // nothing changed.
        val outcomes = mutableListOf<String>()
        val listener = object : IProjectResourcesDownloadListener {
            override fun onProgress(progress: Int) {
                if (progress == 100) outcomes.add("done")
            }

            override fun onError(responseCode: Int, t: Throwable?) {
                outcomes.add("error $responseCode $t")
            }

            override fun onNothingChanged() {
                outcomes.add("unchanged")
            }
        }
        val resources = TWXDownloadProjectResourceJob(context, listener)
        background { resources.run(key) }
        // The second resource run against the same key reports unchanged rather than downloading
        // again.
        background { resources.run(key) }
        background { TWXSearchDBDownloadJob(context, listener).run(key) }
        // Two resource runs, then the search database run, give exactly done, unchanged, done. Any
        // error entry would break the match.
        assertEquals(listOf("done", "unchanged", "done"), outcomes)
        assertTrue(File(TWXFileKit.fontsPath(context), "sample-sans.ttf").exists())
        assertTrue(File(TWXFileKit.templatesPath(context), "article.html").exists())

        val project = background { it.projectsDao().getById(key) }
        // A partial word finds the item whose text contains it.
        assertEquals(listOf("image-harbour"), TWXDatabaseHelper.search(context, "harb", project))
    }
}
