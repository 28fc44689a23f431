/*
 * Handles events from a PDF viewer showing one content item. Page changes are saved as next- or
 * previous-page history through TWXUrlNavigator. Link taps are routed by that navigator to a page
 * of this item or to another item of the collection. Sharing requests and PDF errors are passed
 * on. The project, collection and item go into and come out of a Parcel in one fixed order.
 */
package com.allalin.articlelibrary.ui.detail.article.pdf

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.zaltero.sdk.PDFException
import com.zaltero.sdk.PDFViewCtrl
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.pdflibrary.handler.TWXPdfIHandler

class TWXPdfHandler(private val project: TWXProject?, private val collection: TWXCollection?, private val item: TWXContentItem?): TWXPdfIHandler {
    /**
     * Set by onLinkClicked and cleared on every page change, so only the first page change after a
     * link tap skips the history record.
     */
    private var isLinkPressed = false

    override fun onPageChanged(previousPageIndex: Int, currentPageIndex: Int) {
        if(!isLinkPressed) {
            val url = when {
                currentPageIndex > previousPageIndex -> Uri.parse("tp-next-page://")
                else -> Uri.parse("tp-previous-page://")
            }
            TWXUrlNavigator.onSaveHistoryBack(url, item, currentPageIndex)
        }
        isLinkPressed = false
    }

    override fun onCloseToolbar() {

    }

    override fun onOpenToolbar() {

    }

    override fun onOverviewPressed() {

    }

    override fun onBookmarkPressed() {

    }

    override fun onSearchTextUpdate() {

    }

    override fun onPagePressed() {

    }

    override fun onLinkClicked(link: String?, context: Context?, pdfViewCtrl: PDFViewCtrl?) {
        isLinkPressed = true
        // The current page is passed to the navigator as the source page; link and pdfViewCtrl
        // must be non-null here.
        val sourceDocumentPage = pdfViewCtrl!!.currentPage
        // The link names no page of its target, so a linked item opens on its first page.
        val destinationPage = -1

        // context must be an Activity, because the callback finishes it after opening another
        // item.
        TWXUrlNavigator(link!!, context as Activity, project!!, collection, item, null, sourceDocumentPage, destinationPage).start(object : TWXUrlNavigator.TpCollectionCallback {
            override fun onUrlLoadIsSameContentItem(page: Int) {
                // A negative page, such as -1, leaves the view on its current page.
                if(page >= 0) {
                    pdfViewCtrl.gotoPage(page)
                }
            }

            override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, page: Int) {
                // The current screen closes only when a target item is given; a null item does
                // nothing.
                contentItem?.let {
                    TWXNavigator.navigateToContentItem(it, collection, project, page, context)
                    context.finish()
                }
            }
        })
    }

    override fun onShareButtonClicked(context: Context?) {
        item?.let {
            TWXNavigator.navigateToShare(project!!, it, context!!)
        }
    }

    override fun onPDFException(exception: PDFException?, context: Context?) {
        // The message is shown only in debug mode with a context, but the exception is logged in
        // every case.
        if(TWXDebugKit.isDebugMode() && context != null) {
            TWXAlerter.showError(exception!!.message, context)
        }
        TWXLogger.error("PDF_LIBRARY_EXCEPTION", exception)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(project, flags)
        dest.writeParcelable(collection, flags)
        dest.writeParcelable(item, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TWXPdfHandler> {
        override fun createFromParcel(parcel: Parcel): TWXPdfHandler {
            // Reads the three values in the order writeToParcel writes them; changing one order
            // without the other mixes up the fields.
            return TWXPdfHandler(
                parcel.readParcelable(TWXProject::class.java.classLoader),
                parcel.readParcelable(TWXCollection::class.java.classLoader),
                parcel.readParcelable(TWXContentItem::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<TWXPdfHandler?> {
            return arrayOfNulls(size)
        }
    }
}
