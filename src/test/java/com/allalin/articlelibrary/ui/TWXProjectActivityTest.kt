/*
 * Robolectric tests of app start-up and of the legacy-folder upgrade, each run against a
 * ReaderTestHost. Launching with the sample key must store the project in the database, start the
 * library screen on the "library" collection and finish the launcher. An unknown key must end on
 * the error screen. The folder upgrade moves what it can copy and leaves the rest where it was.
 */
package com.allalin.articlelibrary.ui

import com.allalin.articlelibrary.ReaderTestHost
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TWXProjectActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own host, and tearDown
     * closes it.
     */
    private val host = ReaderTestHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun loadsTheSampleProjectAndOpensItsRootCollection() {
        val launcher = host.launch()
        // nextStarted gives the intent the launcher started next; the `!!` fails the test if
        // nothing was started.
        val next = host.nextStarted()!!
        assertEquals(TWXLibraryActivity::class.java.name, next.component!!.className)
        assertEquals("library", next.getParcelableExtra<TWXCollection>("collection")!!.id)
        assertTrue(launcher.isFinishing)
        assertEquals("Sample Reader", host.database { it.projectsDao().getById("sample-app-key")!!.title })
    }

    @Test
    fun anUnknownAppKeyEndsOnTheErrorView() {
        // Set before launch() so that start-up sees the unknown key.
        System.setProperty("reader.applicationId", "unknown-key")
        host.launch()
        val next = host.nextStarted()!!
        assertEquals(TWXErrorActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("errorMesssage")!!.contains("Invalid app key"))
    }

    @Test
    fun theUpgradeMovesTheLegacyFoldersAndKeepsThoseItCannotCopy() {
        val old = host.app.getExternalFilesDir(null)!!
        val new = host.app.filesDir
        // Each file's text is its own old relative path, so reading a file back shows which source
        // it came from.
        val put = { path: String -> File(old, path).apply { parentFile!!.mkdirs(); writeText(path) } }
        put("AllalinCache/page.html")
        put("AllalinCustomFonts/serif.ttf")
        put(".AllalinBackgroundImages/cover.png")
        // A folder where the old file goes makes those two copies fail.
        File(new, "AllalinCustomFonts/serif.ttf").mkdirs()
        File(new, "AllalinBackgroundImages/cover.png").mkdirs()

        TWXFileKit.moveEverythingToData(host.app)
        // The cache ends up in filesDir under a dot-prefixed name and keeps the old file's
        // contents.
        assertEquals("AllalinCache/page.html", File(new, ".AllalinCache/page.html").readText())
        // A copy that failed leaves its source in place instead of losing it.
        assertTrue(File(old, "AllalinCustomFonts/serif.ttf").isFile)
        assertTrue(File(old, ".AllalinBackgroundImages/cover.png").isFile)
    }
}
