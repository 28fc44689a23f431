package com.allalin.articlelibrary.data.room.interfaces

/**
 * A style that the collection calculators lay cells out by.
 */
interface TWXIStyle {
    val id: String

    /**
     * The cell's height in scaled pixels for a cell of the given width; 0 makes it square.
     */
    fun cellHeight(width: Float): Float
}
