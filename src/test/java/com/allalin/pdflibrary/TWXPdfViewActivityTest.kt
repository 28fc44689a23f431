package com.allalin.pdflibrary

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.zaltero.sdk.PDFViewCtrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TWXPdfViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pageTexts = listOf("apple banana", "banana cherry", "cherry date")

    /** Three pages with text; with outline, one outline entry per page. */
    private fun makePdf(outline: Boolean): File {
        PDFBoxResourceLoader.init(app)
        val document = PDDocument()
        val root = PDDocumentOutline()
        for ((index, text) in pageTexts.withIndex()) {
            val page = PDPage()
            document.addPage(page)
            PDPageContentStream(document, page).use {
                it.beginText()
                it.setFont(PDType1Font.HELVETICA, 12f)
                it.newLineAtOffset(72f, 700f)
                it.showText(text)
                it.endText()
            }
            root.addLast(PDOutlineItem().apply {
                title = "Chapter ${index + 1}"
                destination = PDPageFitDestination().apply { setPage(page) }
            })
        }
        if (outline) document.documentCatalog.documentOutline = root
        val file = File(app.cacheDir, "report.pdf")
        document.save(file)
        document.close()
        return file
    }

    private fun start(file: File, page: Int = 0): TWXPdfViewActivity {
        val options = TWXPdfReaderOptions(app, file.path, null, null)
        options.page = page
        val intent = Intent(app, TWXPdfViewActivity::class.java).putExtra(TWXPdfViewActivity.EXTRA_PDF_OPTIONS, options)
        val activity = Robolectric.buildActivity(TWXPdfViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun TWXPdfViewActivity.fragmentView(): View =
        supportFragmentManager.findFragmentById(R.id.fragment_manager)!!.requireView()

    private fun TWXPdfViewActivity.shownPage(): Int =
        (supportFragmentManager.findFragmentById(R.id.fragment_manager) as TWXViewFragment)
            .requireView().findViewById<PDFViewCtrl>(R.id.pdf_view_ctrl).currentPage

    @Test
    fun opensTheDocumentViewOnTheAskedPageAndATapTogglesTheToolbar() {
        val activity = start(makePdf(outline = false), page = 2)

        assertEquals(2, activity.shownPage())
        assertEquals("3 / 3", activity.fragmentView().findViewById<TextView>(R.id.page_number).text.toString())
        assertEquals("report", activity.supportActionBar!!.title.toString())
        assertFalse(activity.supportActionBar!!.isShowing)
        activity.fragmentView().findViewById<PDFViewCtrl>(R.id.pdf_view_ctrl).performClick()
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun aTapOnAPageOfTheOverviewShowsThatPage() {
        val activity = start(makePdf(outline = false))

        shadowOf(activity).clickMenuItem(R.id.action_overview)
        shadowOf(Looper.getMainLooper()).idle()
        val pageList = activity.fragmentView().findViewById<RecyclerView>(R.id.page_list)
        assertEquals(3, pageList.adapter!!.itemCount)
        pageList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, activity.shownPage())
    }

    private fun search(activity: TWXPdfViewActivity, text: String): ListView {
        activity.onQueryTextChange(text)
        // The search waits for typing to pause: half a second of the wall clock, a second of the looper's.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val results = activity.fragmentView().findViewById<ListView>(R.id.search_list)
        val panel = activity.fragmentView().findViewById<View>(R.id.search_panel)
        repeat(100) {
            if (panel.visibility == View.VISIBLE) return results
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return results
    }

    @Test
    fun searchListsThePagesOfAWordOrSaysThatNoneMatched() {
        val activity = start(makePdf(outline = false))

        val results = search(activity, "BANANA")
        assertEquals(listOf("1: apple banana", "2: banana cherry"), (0 until results.count).map { results.getItemAtPosition(it).toString() })

        val none = search(activity, "zebra")
        assertEquals(0, none.count)
        assertEquals(View.VISIBLE, activity.fragmentView().findViewById<View>(R.id.search_empty).visibility)
    }

    @Test
    fun theTableOfContentsListsTheOutlineAndGoesToAnEntrysPage() {
        val activity = start(makePdf(outline = true))
        val toc = activity.fragmentView().findViewById<ListView>(R.id.toc_list)
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), (0 until toc.count).map { toc.getItemAtPosition(it).toString() })

        shadowOf(activity).clickMenuItem(R.id.action_toc)
        assertEquals(View.VISIBLE, toc.visibility)
        toc.performItemClick(toc, 2, 2)
        assertEquals(2, activity.shownPage())
        assertEquals(View.GONE, toc.visibility)

        val withoutOutline = start(makePdf(outline = false))
        assertEquals(0, withoutOutline.fragmentView().findViewById<ListView>(R.id.toc_list).count)
    }

    @Test
    fun aFileThatIsNoPdfEndsTheActivityWithResult101() {
        val file = File(app.cacheDir, "broken.pdf")
        file.writeText("this is not a pdf")
        val activity = start(file)

        assertTrue(activity.isFinishing)
        assertEquals(101, shadowOf(activity as Activity).resultCode)
    }
}
