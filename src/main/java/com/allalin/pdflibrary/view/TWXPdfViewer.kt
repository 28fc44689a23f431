package com.allalin.pdflibrary.view

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.allalin.pdflibrary.handler.TWXPdfIHandler
import com.allalin.pdflibrary.handler.TWXPdfPagesHandler
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.zaltero.sdk.PDFViewCtrl

/**
 * A PDF shown inside a page of an article: the document view on a file, opened on the page last
 * seen in that file. Page changes and link taps go to the handler.
 */
class TWXPdfViewer(context: Context) : FrameLayout(context) {

    interface OnTouchInterceptListener {
        /** Sees every touch before the document view; true takes it away from the document. */
        fun onInterceptTouch(event: MotionEvent?): Boolean
    }

    private val pdfViewCtrl = PDFViewCtrl(context)
    private var onTouchInterceptListener: OnTouchInterceptListener? = null
    private var path: String? = null

    val currentPage: Int
        get() = pdfViewCtrl.currentPage

    val pageCount: Int
        get() = pdfViewCtrl.pageCount

    init {
        addView(pdfViewCtrl, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnTouchInterceptListener(listener: OnTouchInterceptListener?) {
        onTouchInterceptListener = listener
    }

    /**
     * Opens the file; with twoUp, a document of portrait pages shows two at a time. A file that
     * does not load leaves the view empty (the handler hears of a PDFException).
     */
    fun init(handler: TWXPdfIHandler, twoUp: Boolean, path: String, password: String) {
        this.path = path
        val options = TWXPdfReaderOptions(context, path, null, password)
        options.handler = handler
        val doc = options.getDoc() ?: return
        if (!options.isDocInited) return
        pdfViewCtrl.setDoc(doc)
        if (twoUp && options.isTwoUp()) pdfViewCtrl.setPageLayoutMode(PDFViewCtrl.PAGELAYOUTMODE_FACING)
        pdfViewCtrl.gotoPage(TWXPdfPagesHandler.getPageNumber(path, context))
        pdfViewCtrl.registerPageEventListener { oldPageIndex, curPageIndex ->
            handler.onPageChanged(oldPageIndex, curPageIndex)
        }
        pdfViewCtrl.setLinkEventListener { uri -> handler.onLinkClicked(uri, context, pdfViewCtrl) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return onTouchInterceptListener?.onInterceptTouch(ev) == true || super.onInterceptTouchEvent(ev)
    }

    /** Keeps the page, so the file opens on it next time. */
    fun onPause() {
        path?.let { TWXPdfPagesHandler.includePageStatus(it, pdfViewCtrl.currentPage, context) }
    }

    fun onResume() {
        // The document stays open while paused; it is only drawn again.
        pdfViewCtrl.invalidate()
    }

    fun onStop() {
        onPause()
    }

    fun onDestroy() {
        pdfViewCtrl.closeDoc()
    }
}
