/*
 * Runs a search for the project and hands the matches to processContentItems. search stores the
 * styles and query and, when a style is given, runs execute through TWXDatabaseHelper.executeTask.
 * execute searches locally when TWXDatabaseHelper.canSearch allows it, and otherwise asks the
 * remote search on a reachable network, keeping the server's order. A failure on the remote path,
 * or no network, gives an empty result rather than an error. preparingContentItemsAreDone then
 * sets up a TWXNewSearchCalculator from the style's columns and spacing, sets the items and
 * reports the count to the listener.
 */
package com.allalin.articlelibrary.ui.collection.search.adapter

import android.content.Context

import com.allalin.articlelibrary.data.retrofit.calls.SearchCalls
import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.search.calculator.TWXNewSearchCalculator
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager

import java.util.regex.Pattern

class TWXSearchViewLayoutAdapter(
    tag: String,
    project: TWXProject,
    context: Context,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener
) : TWXBaseCollectionAdapter(tag, project, context, listener), RoomExecutor {

    private var style: TWXCollectionStyle? = null
    private var searchQuery: String? = null
    private var cellStyle: TWXIStyle? = null
    private var calculator: TWXNewSearchCalculator? = null

    override fun allowWebContent(): Boolean {
        return false
    }

    override fun execute(database: TWXDatabase) {
        val fonts = database.fontsDao().getAll()
        setFonts(fonts)
        var contentItems: List<TWXContentItemWithRelation>?
        if (TWXDatabaseHelper.canSearch(context, project)) {
            // Strips punctuation before the local search; the stored query must not be null.
            val cleanedSearchQuery = cleanString(searchQuery)!!
            val searchResultIds = TWXDatabaseHelper.search(context, cleanedSearchQuery, project)
            contentItems = database.searchDao().getItems(searchResultIds)
            processContentItems(contentItems)
        } else {
            contentItems = ArrayList()
            // Without local search, the remote call is tried only on a reachable network;
            // otherwise the empty list is processed.
            if (TWXHttpKit.isReachable(context)) {
                try {
                    val model = SearchCalls.searchSync(
                        context,
                        project.id,
                        searchQuery,
                        TWXDeviceKit.twxDeviceType(context)
                    )
                    // A null response fails the assertion and lands in the catch below, like any
                    // other exception.
                    contentItems = (database.searchDao().getItems(model!!.items))
                    contentItems =
                        sortContentItemWithRelationsByApiOrder(contentItems, model.items)
                    processContentItems(contentItems)
                } catch (e: Exception) {
                    // Any failure during the remote search is shown as an empty result.
                    processContentItems(ArrayList())
                }
            } else {
                processContentItems(contentItems)
            }
        }
    }

    override fun getStyle(relation: TWXContentItemWithRelation): TWXIStyle? {
        // Every item gets the same cell style, which must have been set through search.
        return cellStyle!!
    }

    override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
        // Set calculator to know size
        if (calculator == null) calculator = TWXNewSearchCalculator(context, cellStyle!!)
        calculator!!.setManager(recyclerView!!.layoutManager as TWXFreeFlowLayoutManager?)
        calculator!!.setNumberOfColumns(style!!.numberOfColumns)
        calculator!!.setSpacing(
            TWXPixelKit.scaledPixel(
                style!!.spacingVertical.toFloat(),
                context
            )
        )
        // Unlike the downloads adapter, an empty list still goes through the calculator and
        // reports size 0.
        calculator!!.start(contentItems.size)
        // Items
        setItems(contentItems)
        listener.onNewSize(contentItems.size, true, tag)
    }

    fun search(
        style: TWXCollectionStyle?,
        cellStyle: TWXIStyle?,
        searchQuery: String?
    ) {
        this.cellStyle = cellStyle
        this.style = style
        this.searchQuery = searchQuery
        // A null style stores the query without searching.
        if (style != null) TWXDatabaseHelper.executeTask(context, this)
    }

    // region Comparator to sort by search order
    private fun sortContentItemWithRelationsByApiOrder(
        contentItemWithRelations: List<TWXContentItemWithRelation>?,
        itemsOrder: List<String>?
    ): List<TWXContentItemWithRelation> {
        // The list must be an ArrayList or the cast throws. Items are ranked by their id's index
        // in the server order, and ids absent from it get -1 and come first; example: order [b, a]
        // with rows a, b gives b, a.
        return (contentItemWithRelations as ArrayList<TWXContentItemWithRelation>).sortedBy { relation ->
            itemsOrder!!.indexOf(relation.item?.id)
        }
    }
    // endregion

    companion object {
        // region Helper
        fun cleanString(text: String?): String? {
            // Each listed character, including quotes, slashes and regex symbols, is removed
            // wherever it appears in the text.
            val charactersToRemove =
                "“”\"'*\\/?!.;,%\$@()+-="
            var cleanedString = text
            for (str in charactersToRemove) {
                val character = str.toString()
                // Pattern.quote makes characters such as ?, * and + match literally instead of
                // acting as regex operators.
                val characterRegex = Regex(
                    Pattern.quote(character)
                )
                // Example: C++ (news)? becomes C news.
                cleanedString = cleanedString!!.replace(characterRegex, "")
            }
            return cleanedString
        }
        // endregion
    }
}
