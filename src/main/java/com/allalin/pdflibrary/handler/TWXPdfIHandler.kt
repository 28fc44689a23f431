package com.allalin.pdflibrary.handler

import android.content.Context
import android.os.Parcelable
import com.zaltero.sdk.PDFException
import com.zaltero.sdk.PDFViewCtrl

/**
 * What the app does on the reader's events. It travels inside TWXPdfReaderOptions, so it is
 * Parcelable.
 */
interface TWXPdfIHandler : Parcelable {
    fun onPageChanged(previousPageIndex: Int, currentPageIndex: Int)

    fun onCloseToolbar()

    fun onOpenToolbar()

    fun onOverviewPressed()

    fun onBookmarkPressed()

    fun onSearchTextUpdate()

    fun onPagePressed()

    fun onLinkClicked(link: String?, context: Context?, pdfViewCtrl: PDFViewCtrl?)

    fun onShareButtonClicked(context: Context?)

    fun onPDFException(exception: PDFException?, context: Context?)
}
