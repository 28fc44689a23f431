/*
 * Builds the downloads collection by scanning every collection's browse items and keeping those
 * whose target collection is atomic, offline and holds items for the project, newest first.
 * updateCollectionAndStyle stores the styles, entitlement token and callback, then runs execute
 * through TWXDatabaseHelper.executeTask. It must come first, because execute and
 * preparingContentItemsAreDone read those fields with non-null assertions. When items are ready, a
 * TWXDownloadBrowseCalculator gets the layout manager, column count, spacing and items, and the
 * listener gets the new size. The callback completes with DOWNLOADED, or with NOTHING DOWNLOADED
 * when the scan keeps nothing.
 */
package com.allalin.articlelibrary.ui.collection.downloads.adapter

import android.content.Context

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.downloads.calculator.TWXDownloadBrowseCalculator
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager

class TWXDownloadCollectionsViewLayoutAdapter(
    tag: String,
    project: TWXProject,
    context: Context,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener
) : TWXBaseCollectionAdapter(tag, project, context, listener), RoomExecutor {

    companion object {
        /**
         * Passed to the callback after preparingContentItemsAreDone, including when it receives an
         * empty list.
         */
        const val downloaded = "DOWNLOADED"
        /**
         * Passed to the callback when execute keeps no browse item, in which case
         * processContentItems is not called.
         */
        const val nothingDownloaded = "NOTHING DOWNLOADED"
    }

    private var callback: TWXCallbackCompletion? = null
    private var style: TWXCollectionStyle? = null
    private var cellStyle: TWXIStyle? = null
    private var calculator: TWXDownloadBrowseCalculator? = null

    override fun allowWebContent(): Boolean {
        return true
    }

    override fun execute(database: TWXDatabase) {
        val fonts = database.fontsDao().getAll()
        setFonts(fonts)
        val contentItems: MutableList<TWXContentItemWithRelation> = mutableListOf()
        // One shared list holding the cell style is given to every kept item, so getStyle returns
        // the same style for each; cellStyle must be a non-null TWXItemStyle or the cast throws.
        val customizedCellStyles = mutableListOf(cellStyle as TWXItemStyle)

        val projectCollections = database.collectionsDao().getAll()
        for (collection in projectCollections) {
            val browseItems = database.browseDao().getItems(collection.id)
            for (browseItem in browseItems) {
                val atomicCollection =
                    database.collectionsDao().getById(browseItem.item!!.targetCollectionId)
                // A browse item is kept only if its target exists, is atomic and is offline; a
                // missing target is skipped, not treated as an error.
                if (atomicCollection != null && atomicCollection.isAtomic && atomicCollection.isOffline) {
                    val collectionItems = database.itemDao()
                        .getAllFromCollectionId(project.id, atomicCollection.id)
                    // An offline collection with no items for this project is left out of the
                    // downloads.
                    if (collectionItems.isNotEmpty()) {
                        browseItem.itemStyle = customizedCellStyles
                        contentItems.add(browseItem)
                    }
                }
            }
        }

        if (contentItems.size > 0) {
            // Example: onPublished values 3, null, 7 come out as 7, 3, null, since descending
            // order puts null last.
            val sorted = sortContentItemWithRelationsByOnPublishedDesc(contentItems)
            processContentItems(sorted)
        } else callback!!.complete(nothingDownloaded)
    }

    override fun getStyle(relation: TWXContentItemWithRelation): TWXIStyle? {
        // Returns the first style in the item's list, or null when the list is missing or empty;
        // items kept by execute always carry one.
        return if (relation.itemStyle != null && relation.itemStyle!!.isNotEmpty()) relation.itemStyle!![0] else null
    }

    override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
        // Set calculator to know size
        if (calculator == null) calculator = TWXDownloadBrowseCalculator(context, cellStyle!!)
        // An empty list skips the calculator setup and reports size 0, yet the callback below
        // still completes with DOWNLOADED.
        if (contentItems.isNotEmpty()) {
            // Needs an attached recycler view whose layout manager is a TWXFreeFlowLayoutManager
            // or null, or the cast throws.
            calculator!!.setManager(recyclerView!!.layoutManager as TWXFreeFlowLayoutManager?)
            calculator!!.setNumberOfColumns(style!!.numberOfColumns)
            calculator!!.setSpacing(
                TWXPixelKit.scaledPixel(
                    style!!.spacingVertical.toFloat(),
                    context
                )
            )
            calculator!!.setItems(contentItems)
            calculator!!.start(contentItems.size)
            // Items
            setItems(contentItems)
            listener.onNewSize(contentItems.size, true, tag)
        }
        else listener.onNewSize(0, true, tag)
        callback!!.complete(downloaded)
    }

    fun updateCollectionAndStyle(
        style: TWXCollectionStyle?,
        cellStyle: TWXIStyle?,
        entitlementToken: String?,
        callback: TWXCallbackCompletion?
    ) {
        this.style = style
        // A calculator made for another cell style is made again.
        if (cellStyle != this.cellStyle) calculator = null
        this.cellStyle = cellStyle
        // Writes the token into the shared project object, which later queries read.
        project.entitlementToken = entitlementToken
        this.callback = callback
        // A null style only stores the values; no database task runs and the callback is never
        // called.
        if (style != null) TWXDatabaseHelper.executeTask(context, this)
    }

    // region Comparator to sort by on_published desc
    private fun sortContentItemWithRelationsByOnPublishedDesc(contentItemWithRelations: MutableList<TWXContentItemWithRelation>?): MutableList<TWXContentItemWithRelation>? {
        if (contentItemWithRelations != null)
            // Sorts the list in place and returns that same list; null input is returned as is.
            contentItemWithRelations.sortWith(compareByDescending<TWXContentItemWithRelation> { it.item?.onPublished })
        return contentItemWithRelations
    }
    // endregion
}
