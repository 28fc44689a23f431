/*
 * Unless the TextView's text is null, sets it to characters 3 to 5 of the holder's class name,
 * then the layout's width, height and elevation.
 */
package com.allalin.pageslibrary.viewholders.base

import android.widget.RelativeLayout
import android.widget.TextView

internal class DebugInfoRunnable(
        private val tv: TextView, private val base: TWXBaseViewHolder<*>,
        private val layout: RelativeLayout) : Runnable {

    override fun run() {
        if (tv.text != null) {
            tv.text = "${base.javaClass.simpleName.substring(3,
                    6)}-${layout.width}x${layout.height}e:${layout.elevation}"
        }
    }
}
