package com.allalin.articlelibrary.ui

import com.allalin.articlelibrary.ReaderTestHost
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TWXProjectActivityTest {
    private val host = ReaderTestHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun loadsTheSampleProjectAndOpensItsRootCollection() {
        val launcher = host.launch()
        val next = host.nextStarted()!!
        assertEquals(TWXLibraryActivity::class.java.name, next.component!!.className)
        assertEquals("library", next.getParcelableExtra<TWXCollection>("collection")!!.id)
        assertTrue(launcher.isFinishing)
        assertEquals("Sample Reader", host.database { it.projectsDao().getById("sample-app-key")!!.title })
    }

    @Test
    fun anUnknownAppKeyEndsOnTheErrorView() {
        System.setProperty("reader.applicationId", "unknown-key")
        host.launch()
        val next = host.nextStarted()!!
        assertEquals(TWXErrorActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("errorMesssage")!!.contains("Invalid app key"))
    }
}
