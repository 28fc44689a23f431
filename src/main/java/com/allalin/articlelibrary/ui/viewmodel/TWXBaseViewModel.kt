package com.allalin.articlelibrary.ui.viewmodel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.BindingAdapter
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit

/**
 * Base for bindable view models; the two flags below are evaluated on every read.
 */
open class TWXBaseViewModel : BaseObservable() {


    @get:Bindable
    val isDebug: Boolean
        get() = TWXDebugKit.isDebugMode()

    // build-time reviewer flag (reader.properties)
    @get:Bindable
    val isReviewer: Boolean
        get() = TWXReaderSettings.isReviewerMode()

    companion object {
        @BindingAdapter("animatedVisibility")
        @JvmStatic
        fun setVisibility(view: View, visibility: Int) {

            // The tag holds the visibility that a running fade is heading for; with no fade
            // running, the view's own visibility counts. A bind with the value already reached or
            // headed for is ignored, so the fade is not restarted and a hidden view stays hidden.
            val currentVisibilityTag = view.getTag(R.id.finalVisibility)
            var targetVisibility: Int? = null
            if (currentVisibilityTag is Int) {
                targetVisibility = currentVisibilityTag
            }
            val visibilityChangesTo = visibility == View.VISIBLE
            if ((targetVisibility ?: view.visibility) != visibility) {
                // The view is made visible first so that a fade-out can be seen and a fade-in
                // starts from the current alpha.
                view.visibility = View.VISIBLE
                val animator = ObjectAnimator.ofFloat(
                    view, View.ALPHA,
                    *floatArrayOf(
                        view.alpha,
                        if (visibilityChangesTo) 1.0f else 0f
                    )
                )
                animator.duration = 500
                // Auto-cancel stops any running alpha animator on this view, so only the latest
                // requested visibility takes effect.
                animator.setAutoCancel(true)
                animator.addListener(object : AnimatorListenerAdapter() {
                    private var isCanceled = false

                    override fun onAnimationStart(animation: Animator) {
                        view.setTag(R.id.finalVisibility, visibility)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        isCanceled = true
                    }

                    override fun onAnimationEnd(animation: Animator) {

                        // always reset view
                        view.setTag(R.id.finalVisibility, null) // clears the view tag

                        // A cancelled fade leaves alpha and visibility to the animation that
                        // replaced it.
                        if (!isCanceled) {
                            // Alpha goes back to 1 so a later VISIBLE shows the view at full
                            // opacity. GONE or INVISIBLE hides it regardless.
                            view.alpha = 1.0f // reset to completely visible view
                            view.visibility = visibility // modify the view's visibility
                        }

                    }

                })
                animator.start()
            }
        }
    }
}
