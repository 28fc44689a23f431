/*
 * Inflates activity_browse with no parent and looks up its child views once, when the binding is
 * built. The layout's root must be a DrawerLayout, or the cast in inflate throws
 * ClassCastException.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.allalin.articlelibrary.R

/**
 * The views of layout activity_browse, as view binding would give them.
 */
class ActivityBrowseBinding private constructor(val root: DrawerLayout) {
    /**
     * The drawer is the root itself, not a child looked up by id.
     */
    val menuDrawerLayout: DrawerLayout = root
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout)
    val contentFrame: FrameLayout = root.findViewById(R.id.content_frame)
    val hamburgerContainer: RelativeLayout = root.findViewById(R.id.hamburger_container)

    companion object {
        // With a null parent, the inflater ignores the layout params of the XML root; the caller
        // attaches the root.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityBrowseBinding =
                ActivityBrowseBinding(inflater.inflate(R.layout.activity_browse, null, false) as DrawerLayout)
    }
}
