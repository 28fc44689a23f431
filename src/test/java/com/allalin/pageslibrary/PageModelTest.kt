/*
 * Robolectric tests of the page model on its own, with no views. They check how a page and a
 * scrollable cut themselves into thumbnail slices and background tiles, page equality, how a
 * webviewer decodes its URL, and how image-sequence frames are named. Boxes are compared through
 * box in the order top, bottom, left, right, the same order the model constructors take their
 * sizes.
 */
package com.allalin.pageslibrary

import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.models.background.TWXTumb
import com.allalin.pageslibrary.layoutManager.TWXLayoutData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageModelTest {

    /**
     * Reads a frame as top, bottom, left, right, so the expected lists match the constructor
     * arguments.
     */
    private fun box(d: TWXLayoutData) = listOf(d.top, d.bottom, d.left, d.right)

    @Test
    fun pageIsCutIntoThumbnailSlicesAndFullWidthBackgroundRows() {
        // A page 700 units high and 600 wide.
        val page = TWXPage("p", 0.0, 700.0, 0.0, 600.0)
        val elements = page.getElements()

        val tumbs = elements.filterIsInstance<TWXTumb>()
        // Thumbnail slices are page-wide squares: 0–600 first, then the remainder 600–700.
        assertEquals(listOf(listOf(0.0, 600.0, 0.0, 600.0), listOf(600.0, 700.0, 0.0, 600.0)), tumbs.map(::box))
        // The remainder slice starts one unit earlier.
        assertEquals(listOf(0, 1198), tumbs.map { it.getStartY(2.0) })
        assertTrue(tumbs.all { it.parent === page })

        val tiles = elements.filterIsInstance<TWXBackgroundImage>()
        // Background rows are 300 high across the full width, the last one cut to the 100 that
        // remain.
        assertEquals(
            listOf(listOf(0.0, 300.0, 0.0, 600.0), listOf(300.0, 600.0, 0.0, 600.0), listOf(600.0, 700.0, 0.0, 600.0)),
            tiles.map(::box))
        // Page tiles know their page as parent and are opaque.
        assertTrue(tiles.all { it.getParent() === page && !it.isTransparent })
        // Thumbnails come first, then the backgrounds.
        assertEquals(tumbs + tiles, elements)
    }

    @Test
    fun largerScrollableContentIsTiledIn250By300Blocks() {
        // A scrollable 300 wide and 400 high whose content is 1200 by 800.
        val scrollable = TWXScrollable("s", 0.0, 400.0, 0.0, 300.0)
        scrollable.setContentW(1200f)
        scrollable.setContentH(800f)

        val tiles = scrollable.getElements().filterIsInstance<TWXBackgroundImage>()

        // 15 = ceil(1200 / 250) = 5 columns × ceil(800 / 300) = 3 rows.
        assertEquals(15, tiles.size)
        assertEquals(listOf(0.0, 300.0, 0.0, 250.0), box(tiles.first()))
        // The last column and row shrink to the remainder.
        assertEquals(listOf(600.0, 800.0, 1000.0, 1200.0), box(tiles.last()))
        // Unlike page tiles, scrollable tiles are transparent.
        assertTrue(tiles.all { it.isTransparent && it.splitWidth == 250 && it.splitHeight == 300 })
        // A second read reuses the tiles.
        assertEquals(15, scrollable.getElements().filterIsInstance<TWXBackgroundImage>().size)
    }

    @Test
    fun aPageOfAFractionalSizeIsTiledToItsEdges() {
        // Fractional sizes stay as they are: the last row ends at 700.5 and every tile reaches
        // 600.5.
        val tiles = TWXPage("p", 0.0, 700.5, 0.0, 600.5).getElements().filterIsInstance<TWXBackgroundImage>()
        assertEquals(listOf(listOf(0.0, 300.0, 0.0, 600.5), listOf(300.0, 600.0, 0.0, 600.5), listOf(600.0, 700.5, 0.0, 600.5)), tiles.map(::box))
    }

    @Test
    fun equalPagesFindEachOtherInAHashSet() {
        // The ids differ, so equality and hashing rest on the other fields set here.
        val pages = listOf(TWXPage("a", 0.0, 700.0, 0.0, 600.0), TWXPage("b", 0.0, 700.0, 0.0, 600.0))
        pages.forEach { it.title = "Cover"; it.setNumber("1"); it.full = "cover.pdf" }
        assertEquals(pages[0], pages[1])
        assertTrue(hashSetOf(pages[0]).contains(pages[1]))
    }

    @Test
    fun webviewerUrlsThatDoNotDecodeAreGivenAsTheyAre() {
        val viewer = TWXWebviewer("w", 0.0, 10.0, 0.0, 10.0)
        assertNull(viewer.getUrl())
        // A percent sign with no hex digits after it cannot be decoded, so the URL comes back
        // unchanged; %20 does decode, to a space.
        viewer.setUrl("webresource://sale-50%.html")
        assertEquals("webresource://sale-50%.html", viewer.getUrl())
        viewer.setUrl("webresource://my%20page.html")
        assertEquals("webresource://my page.html", viewer.getUrl())
    }

    @Test
    fun imageSequenceFramesAreNamedBasepathIndexFormat() {
        val sequence = TWXImageSequence("q", 0.0, 10.0, 0.0, 10.0)
        sequence.basepath = "media/seq"
        sequence.format = "png"
        sequence.count = 12
        // The index is padded to three digits after an underscore, with the format as the
        // extension.
        assertEquals("media/seq_000.png", sequence.getFirstImageUrl())
        sequence.isReverse = true
        // Reversed, the first image is the last one, index count − 1 = 11.
        assertEquals("media/seq_011.png", sequence.getFirstImageUrl())
    }
}
