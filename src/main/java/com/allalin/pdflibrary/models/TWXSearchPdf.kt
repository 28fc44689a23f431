package com.allalin.pdflibrary.models

import com.zaltero.sdk.PDFException
import com.zaltero.sdk.pdf.PDFDoc
import needle.Needle

object TWXSearchPdf {
    private const val CONTEXT_LENGTH = 30

    interface SearchPdfListener {
        fun onException(ex: PDFException)
        fun onListLoaded(twxPdfSearchItems: List<TWXPdfSearchItem>)
    }

    /**
     * Looks for text in every page's text, ignoring case, on a background thread, one search after
     * the other. The listener hears back on the main thread, with the pages in order.
     */
    fun search(doc: PDFDoc, listener: SearchPdfListener, text: String) {
        Needle.onBackgroundThread().withTaskType("pdf-search").serially().execute {
            try {
                val items = ArrayList<TWXPdfSearchItem>()
                for (pageIndex in 0 until doc.pageCount) {
                    val pageText = TWXPdfPageHelper.getTextFromPdfPage(doc, pageIndex) ?: continue
                    val index = pageText.indexOf(text, ignoreCase = true)
                    if (index < 0) continue
                    val around = pageText.substring(
                        maxOf(0, index - CONTEXT_LENGTH),
                        minOf(pageText.length, index + text.length + CONTEXT_LENGTH)
                    )
                    items.add(TWXPdfSearchItem(pageIndex, around.replace(Regex("\\s+"), " ").trim()))
                }
                Needle.onMainThread().execute { listener.onListLoaded(items) }
            } catch (e: PDFException) {
                Needle.onMainThread().execute { listener.onException(e) }
            }
        }
    }
}
