package com.allalin.articlelibrary.ui.collection.base.calculator

import android.content.Context
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.layoutManager.TWXLayoutData

/**
 * Works out where a collection's cells go: numberOfColumns columns (rows, when the collection
 * scrolls sideways) across the list, with spacing between them, each cell as long as its style
 * makes it for its width, and hands the frames to the layout manager.
 */
abstract class TWXNewBaseCalculator(protected val context: Context) {

    private var manager: TWXFreeFlowLayoutManager? = null
    private var numberOfColumns = 1
    private var spacing = 0

    abstract fun getItemStyle(position: Int): TWXIStyle?

    /**
     * Cells that stay attached when scrolled out of sight (web content).
     */
    open fun keepOnScreen(position: Int): Boolean = false

    fun setManager(manager: TWXFreeFlowLayoutManager?) {
        this.manager = manager
    }

    fun setNumberOfColumns(numberOfColumns: Int) {
        this.numberOfColumns = maxOf(1, numberOfColumns)
    }

    fun setSpacing(spacing: Int) {
        this.spacing = spacing
    }

    fun start(count: Int) {
        val manager = manager ?: return
        val sideways = manager.canScrollHorizontally() && !manager.canScrollVertically()
        val metrics = context.resources.displayMetrics
        val space = if (sideways) manager.contentHeight.takeIf { it > 0 } ?: metrics.heightPixels
                    else manager.contentWidth.takeIf { it > 0 } ?: metrics.widthPixels
        val across = (space - spacing * (numberOfColumns - 1)).toFloat() / numberOfColumns
        val frames = ArrayList<TWXLayoutData>(count)
        var along = 0f
        var lineLength = 0f
        for (position in 0 until count) {
            val column = position % numberOfColumns
            if (column == 0 && position > 0) {
                along += lineLength + spacing
                lineLength = 0f
            }
            val style = getItemStyle(position)
            // A style's length is for a cell's width; sideways the cell's height is the given size.
            val length = if (sideways) across / (style?.cellHeight(1f) ?: 1f) else style?.cellHeight(across) ?: across
            lineLength = maxOf(lineLength, length)
            val start = column * (across + spacing)
            frames.add(if (sideways) {
                TWXLayoutData("cell_$position", start.toDouble(), (start + across).toDouble(), along.toDouble(), (along + length).toDouble(), keepOnScreen(position))
            } else {
                TWXLayoutData("cell_$position", along.toDouble(), (along + length).toDouble(), start.toDouble(), (start + across).toDouble(), keepOnScreen(position))
            })
        }
        manager.setLayoutData(frames)
    }
}
