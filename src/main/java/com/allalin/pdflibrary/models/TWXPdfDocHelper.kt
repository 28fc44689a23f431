/*
 * Derives display settings from a PDFDoc: a view-mode code chosen from the page count and page
 * shapes, and a title taken from the document info or the file name.
 */
package com.allalin.pdflibrary.models

import com.zaltero.sdk.PDFException
import com.zaltero.sdk.pdf.PDFDoc
import java.io.File

object TWXPdfDocHelper {
    private const val VIEWMODE_SINGLE_PAGE:Int = 2
    const val VIEWMODE_TWO_UP:Int = 1

    /**
     * Get the optimal viewmode depending on the available pages's orientations
     */
    @JvmStatic
    @Throws(PDFException::class)
    fun getOptimalViewMode(doc: PDFDoc): Int {
        // Two-up needs an even count of at least two pages, all of them portrait; for example, 5
        // pages fails at the parity check, while 6 pages goes on to the shape checks.
        if (doc.pageCount < 2) return VIEWMODE_SINGLE_PAGE

        if (doc.pageCount % 2 != 0) return VIEWMODE_SINGLE_PAGE

        val page = doc.getPage(doc.pageCount - 1)
        if (TWXPdfPageHelper.getPageOrientation(page) != TWXPdfPageHelper.TWX_ORIENTATION.PORTRAIT) return VIEWMODE_SINGLE_PAGE

        val pages = doc.pageCount - 1
        // With 6 pages this checks indices 0 to 4; index 5 was checked above.
        for (i in 0 until pages) {
            val page = doc.getPage(i)
            if (TWXPdfPageHelper.getPageOrientation(page) != TWXPdfPageHelper.TWX_ORIENTATION.PORTRAIT) return VIEWMODE_SINGLE_PAGE
        }

        return VIEWMODE_TWO_UP
    }

    @JvmStatic
    @Throws(PDFException::class)
    fun getTitle(doc: PDFDoc, path: String?): String {
        if (doc.getInfo() != null) {
            val title = doc.getInfo().getElement("Title")
            if (title != null) return title.getString()
        }

        val name = File(path).name
        // Every case-sensitive ".pdf" is removed, so "report.pdf" gives "report" and "Report.PDF"
        // is unchanged.
        return name.replace(".pdf", "", false)
    }
}
