/*
 * Page-level helpers around the PDF SDK: classifying a page's shape, parsing a page to completion
 * on the calling thread, extracting its full text, and sending a spoken announcement through
 * Android accessibility. getPageOrientation feeds the view-mode choice in TWXPdfDocHelper, and
 * getTextFromPdfPage builds on loadPage.
 */
package com.allalin.pdflibrary.models

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import com.zaltero.sdk.PDFException
import com.zaltero.sdk.common.Progressive
import com.zaltero.sdk.pdf.PDFDoc
import com.zaltero.sdk.pdf.PDFPage
import com.zaltero.sdk.pdf.TextPage

object TWXPdfPageHelper {
    /**
     * Equal width and height, or a PDFException while reading them, both yield SQUARE.
     */
    fun getPageOrientation(page: PDFPage): TWX_ORIENTATION {
        try {
            if (page.width > page.height) {
                return TWX_ORIENTATION.LANDSCAPE
            } else if (page.height > page.width) {
                return TWX_ORIENTATION.PORTRAIT
            }
        } catch (e: PDFException) {
            e.printStackTrace()
        }
        return TWX_ORIENTATION.SQUARE
    }

    enum class TWX_ORIENTATION {
        PORTRAIT,
        LANDSCAPE,
        SQUARE
    }

    @Throws(PDFException::class)
    fun loadPage(doc: PDFDoc, index: Int, flag: Int): PDFPage? {
        val pdfPage = doc.getPage(index)
        // Pages that are already parsed are returned as they are; otherwise resume() is called
        // until the state leaves TO_BE_CONTINUED, which blocks until parsing ends, and ERROR gives
        // null.
        if (!pdfPage.isParsed) {
            val progressive = pdfPage.startParse(flag, null, false)
            var state = Progressive.TO_BE_CONTINUED
            while (state == Progressive.TO_BE_CONTINUED) {
                state = progressive.resume()
            }
            if (state == Progressive.ERROR) {
                return null
            }
        }
        return pdfPage
    }

    fun getTextFromPdfPage(pdfDoc: PDFDoc, pageIndex: Int): String? {
        val page: PDFPage? = loadPage(pdfDoc, pageIndex, 0)
        // Null is returned, not an empty string, when parsing failed or when the page or its text
        // page is empty.
        if (page == null || page.isEmpty()) return null


        val textPage = TextPage(page, 0)
        if (textPage.isEmpty()) return null

        val charCount = textPage.charCount
        return textPage.getChars(0, charCount)
    }

    // Little method for getting the text announced by TalkBack.
    fun textToBeSpokenByTalkBack(context: Context, textString: String) {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        if (accessibilityManager.isEnabled) {
            val accessibilityEvent = AccessibilityEvent.obtain()
            accessibilityEvent.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
            accessibilityEvent.text.add(textString)

            // Current speech is interrupted so the announcement is heard right away.
            accessibilityManager?.interrupt()
            accessibilityManager?.sendAccessibilityEvent(accessibilityEvent)
        }
    }
}
