package com.allalin.articlelibrary.ui.activities.base

import android.view.View
import android.view.animation.Animation

/**
 * Takes the error banner away once it has slid out.
 */
internal class SlideOutAnimationListener(private val runnable: ErrorSlideOutRunnable) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        runnable.task.infoContainer.visibility = View.GONE
    }
}
