/*
 * Loads a collection's items from the database and lays them out through a calculator, then tells
 * the listener how many there are. updateCollectionAndStyle stores the collection, styles and
 * token and queues execute, which reads fonts and items and passes the items to
 * processContentItems. The prepared list comes back in preparingContentItemsAreDone. That method
 * builds one calculator per update, sizes it from the collection style, sets the items and starts
 * the layout.
 */
package com.allalin.articlelibrary.ui.collection.browse.adapter

import android.content.Context
import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.calculator.TWXNewBaseCalculator
import com.allalin.articlelibrary.ui.collection.library.calculator.TWXFreeCollectionsBrowseCalculator
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager

/**
 * A collection's items as cells: each drawn by its own item style, or all by one cell style
 * (the library's).
 */
class TWXCollectionViewLayoutAdapter(
    tag: String,
    project: TWXProject?,
    context: Context?,
    listener: CollectionAdapterListener?
) : TWXBaseCollectionAdapter(tag, project!!, context!!, listener!!), RoomExecutor {

    /**
     * Gives the column count and vertical spacing. preparingContentItemsAreDone reads it with !!,
     * and a load is only queued while it is non-null.
     */
    private var style: TWXCollectionStyle? = null
    /**
     * When non-null, it replaces every item's own style (see getStyle) and selects
     * TWXFreeCollectionsBrowseCalculator.
     */
    private var cellStyle: TWXIStyle? = null
    /**
     * Kept between deliveries within one update; each update clears it, so a changed cell style
     * gets the matching calculator type.
     */
    private var calculator: TWXNewBaseCalculator? = null

    override fun allowWebContent(): Boolean = true

    /**
     * Same as the four-argument form with no cell style, so each item is drawn by its own style.
     */
    fun updateCollectionAndStyle(collection: TWXCollection?, style: TWXCollectionStyle?, entitlementToken: String?) {
        updateCollectionAndStyle(collection, style, null, entitlementToken)
    }

    /**
     * Loads the collection's items; with a cell style, every cell is drawn by it.
     */
    fun updateCollectionAndStyle(collection: TWXCollection?, style: TWXCollectionStyle?, cellStyle: TWXIStyle?, entitlementToken: String?) {
        this.collection = collection
        this.style = style
        this.cellStyle = cellStyle
        project.entitlementToken = entitlementToken
        // Dropped so the next preparingContentItemsAreDone builds a calculator that fits the new
        // cellStyle.
        calculator = null
        // Without both a collection and a style nothing is read; the listener hears size 0 with
        // loaded set to true.
        if (collection != null && style != null) {
            TWXDatabaseHelper.executeTask(context, this)
        } else {
            listener.onNewSize(0, true, tag)
        }
    }

    /**
     * Redraws the cell of an item that changed (downloaded, bought).
     */
    fun updateContentItem(contentItem: TWXContentItem) {
        // Matches by id, so the first row whose item has the changed item's id is replaced. No
        // list or no match gives -1, and nothing is redrawn.
        val position = contentItems?.indexOfFirst { it.item?.id == contentItem.id } ?: -1
        if (position >= 0) {
            contentItems!![position].item = contentItem
            notifyItemChanged(position)
        }
    }

    override fun execute(database: TWXDatabase) {
        setFonts(database.fontsDao().getAll())
        // collection!! holds because a load is only queued while collection is non-null. The copy
        // gives processContentItems its own ArrayList.
        processContentItems(ArrayList(database.browseDao().getItems(collection!!.id)))
    }

    /**
     * A cell style wins; otherwise the item's first item style is used, or null if it has none.
     */
    override fun getStyle(item: TWXContentItemWithRelation): TWXIStyle? = cellStyle ?: item.itemStyle?.firstOrNull()

    override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
        // Reuses the cached calculator or builds one. With a cell style it builds the browse
        // calculator, which also gets the item list. Without one it builds an anonymous calculator
        // that asks this adapter for each position's style and keeps items whose content type
        // contains webviewer on screen.
        val calculator = calculator ?: (if (cellStyle != null) TWXFreeCollectionsBrowseCalculator(context, cellStyle)
                else object : TWXNewBaseCalculator(context) {
                    override fun getItemStyle(position: Int): TWXIStyle? = this@TWXCollectionViewLayoutAdapter.contentItems?.getOrNull(position)?.let { getStyle(it) }
                    override fun keepOnScreen(position: Int): Boolean =
                            this@TWXCollectionViewLayoutAdapter.contentItems?.getOrNull(position)?.item?.contentType?.contains("webviewer") == true
                }).also { calculator = it }
        (calculator as? TWXFreeCollectionsBrowseCalculator)?.items = contentItems
        // The nullable cast passes null on when there is no recycler view or layout manager yet.
        calculator.setManager(recyclerView?.layoutManager as TWXFreeFlowLayoutManager?)
        calculator.setNumberOfColumns(style!!.numberOfColumns)
        calculator.setSpacing(TWXPixelKit.scaledPixel(style!!.spacingVertical.toFloat(), context))
        setItems(contentItems)
        // The layout starts with the item count after the adapter has the items; the listener then
        // hears that count with loaded set to true.
        calculator.start(contentItems.size)
        listener.onNewSize(contentItems.size, true, tag)
    }
}
