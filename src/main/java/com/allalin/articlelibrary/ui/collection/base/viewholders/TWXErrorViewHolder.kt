package com.allalin.articlelibrary.ui.collection.base.viewholders

import android.content.Context
import android.view.View
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder

/**
 * An empty cell for an item that has no style to be drawn with.
 */
class TWXErrorViewHolder(view: View, context: Context) : TWXBaseViewHolder<View>(context, view)
