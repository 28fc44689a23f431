/*
 * Returns the one cell style it was given for every position, so all results are laid out alike.
 */
package com.allalin.articlelibrary.ui.collection.search.calculator

import android.content.Context
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.ui.collection.base.calculator.TWXNewBaseCalculator

/**
 * Search results all share the project's search cell style.
 */
class TWXNewSearchCalculator(context: Context, private val cellStyle: TWXIStyle) : TWXNewBaseCalculator(context) {
    override fun getItemStyle(position: Int): TWXIStyle? = cellStyle
}
