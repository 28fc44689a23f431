package com.allalin.articlelibrary.ui.collection.base.decoration

import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

/**
 * In debug mode, shows the spacing between cells: orientation 0 the gaps between columns, 1 the
 * gaps between rows, value pixels wide. maxDifference is the number of columns, so no gap is drawn
 * after a line's last cell.
 */
class TWXItemDivider(private val orientation: Int, var value: Int, color: Int, var draw: Boolean) : RecyclerView.ItemDecoration() {

    var maxDifference = 1
    private val paint = Paint().apply { this.color = color }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!draw) return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == 0) {
                val position = parent.getChildAdapterPosition(child)
                if (position < 0 || (position + 1) % maxOf(1, maxDifference) == 0) continue
                canvas.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + value).toFloat(), child.bottom.toFloat(), paint)
            } else {
                canvas.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + value).toFloat(), paint)
            }
        }
    }
}
