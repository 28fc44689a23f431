package com.allalin.pageslibrary.views.viewpager.transformer

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Turns the pager's horizontal slide into a vertical one: each page is moved back across by its
 * horizontal offset and down by the same fraction of its height.
 */
class TWXVerticalPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        if (position < -1 || position > 1) {
            // Pages beyond the neighbours stay out of sight.
            page.alpha = 0f
        } else {
            page.alpha = 1f
            page.translationX = page.width * -position
            page.translationY = position * page.height
        }
    }
}
