/*
 * Slides the error banner of an ErrorHideTask out of view, loading the exit animation from the
 * task's activity context and handing itself to SlideOutAnimationListener.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.view.animation.AnimationUtils

import com.allalin.articlelibrary.R

internal class ErrorSlideOutRunnable(val task: ErrorHideTask) : Runnable {

    override fun run() {
        val animation = AnimationUtils.loadAnimation(task.activity.context, R.anim.slide_animation_out)
        animation.setAnimationListener(SlideOutAnimationListener(this))
        task.infoContainer.startAnimation(animation)
    }

}
