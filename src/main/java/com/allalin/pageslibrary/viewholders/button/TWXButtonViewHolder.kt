/*
 * Binds a page element to an ImageView that acts either as an image button or as a trigger for a
 * movie. For a button, onBind loads the normal-state image through Picasso at the element's scaled
 * size and preloads the pressed-state image. onTouch then swaps between the two files, and onClick
 * forwards each action to the adapter's listener. For a movie, autoplay on a visible page or a
 * click opens it fullscreen through the same listener. onBind must run first, since most methods
 * dereference element and adapter with !!.
 */
package com.allalin.pageslibrary.viewholders.button

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.interfaces.IVideoViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder

class TWXButtonViewHolder(context: Context) : TWXBaseArticleViewHolder<ImageView, TWXTwixlElement>(context, ImageView(context)), View.OnTouchListener, View.OnClickListener, IVideoViewHolder {

    private var element: TWXTwixlElement? = null
    private var adapter: TWXArticleRecyclerPageAdapter? = null
    private var showDebugInfo: Boolean = false
    private var normalFile: String? = null
    private var clickFile: String? = null
    /**
     * Set by resume and play, and cleared only by onBind and onReset.
     */
    private var movieIsInFullscreen: Boolean = false

    interface Listener {
        fun getButtonNormalUrl(button: TWXButton): String?
        fun getButtonClickUrl(button: TWXButton): String?
        fun onButtonClicked(action: TWXAction?)
    }

    init {
        getBaseView()?.elevation = 50F
    }

    // Only used to preload the pressed state into Picasso's cache.
    private val target: Target = object : Target {
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        }
    }

    override fun getId(): String = element!!.id

    override fun isPlaying(): Boolean = false

    override fun onBind(element: TWXTwixlElement, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        movieIsInFullscreen = false

        // Compared with ==, so the element's equals decides; onEndRescale rebinds the stored
        // element, which takes the isSameElement path.
        val isSameElement = this.element == element
        this.element = element
        this.adapter = adapter

        if (element is TWXButton) {
            val button = element
            button.reset()
            // The old image is cleared only for a different element; for the same one it stays on
            // screen and serves as the placeholder below, so a rescale rebind does not flash
            // empty.
            if (!isSameElement) getBaseView()?.setImageDrawable(null)
            this.showDebugInfo = showDebugInfo

            // An empty normal path means the button has no image, so the else branch leaves the
            // view blank.
            if (button.normal != "") {
                this.normalFile = adapter!!.listener.getButtonNormalUrl(button)
                this.clickFile = adapter.listener.getButtonClickUrl(button)
                val normalCreator = if (normalFile != null) Picasso.get().load(normalFile) else null
                val clickCreator = if (clickFile != null) Picasso.get().load(clickFile) else null

                // Normal state:
                if (normalCreator != null && element.width > 0 && element.height > 0) {
                    normalCreator.resize(element.getWidth(adapter.scale), element.getHeight(adapter.scale))
                    if (isSameElement) normalCreator.placeholder(getBaseView()!!.drawable) else normalCreator.placeholder(R.drawable.empty_drawable)
                    normalCreator.into(getBaseView())
                } else getBaseView()?.setImageDrawable(null)

                // preload click state for later:
                if (clickCreator != null && element.width > 0 && element.height > 0) {
                    clickCreator.resize(element.getWidth(adapter.scale), element.getHeight(adapter.scale))
                    if (isSameElement) clickCreator.placeholder(getBaseView()!!.drawable) else clickCreator.placeholder(R.drawable.empty_drawable)
                    // Loading into target fetches the pressed image at the same size without
                    // showing it, so the swap on ACTION_DOWN in onTouch can be served from
                    // Picasso's cache.
                    clickCreator.into(target)
                }

            } else {
                getBaseView()?.setImageDrawable(null)    // Hide button when we have no normal state.
            }

            if (button.normal != "") getBaseView()?.tag = button.normal
        } else if (element is TWXMovie) {
            this.normalFile = null
            this.clickFile = null
            // An autoplay movie opens fullscreen as soon as it is bound to a page that is visible.
            if (element.isAutoplay && adapter!!.isPageVisible()) {
                resume()
            }
        }

        getBaseView()?.setOnTouchListener(this)
        getBaseView()?.setOnClickListener(this)
    }

    /**
     * Returns false so the touch is not consumed and the view's own click handling still reaches
     * onClick, after ACTION_UP has restored the normal image.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (element is TWXButton) {
            val button = element as TWXButton
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (clickFile != null && button.width > 0.0 && button.height > 0.0) {
                        Picasso
                            .get()
                            .load(clickFile)
                            .placeholder(getBaseView().drawable)
                            .resize(button.getWidth(adapter!!.scale), button.getHeight(adapter!!.scale))
                            .into(getBaseView())
                    }
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (normalFile != null && button.width > 0.0 && button.height > 0.0) {
                        Picasso
                            .get()
                            .load(normalFile)
                            .placeholder(getBaseView().drawable)
                            .resize(button.getWidth(adapter!!.scale), button.getHeight(adapter!!.scale))
                            .into(getBaseView())
                    }
                }
            }
        }
        return false
    }

    override fun onClick(v: View) {
        if (element is TWXButton) {
            val button = element as TWXButton
            if (button.actions == null) return
            // Actions go to the listener one by one in list order; a null list returns before any
            // call.
            for (action in button.actions ?: return) {
                adapter!!.listener.onButtonClicked(action)
            }
        }
        else if (element is TWXMovie) {
            play()
        }
    }

    override fun onUnBind() {
        getBaseView()?.setImageDrawable(null)
    }

    override fun onDestroy() {
        getBaseView()?.setImageDrawable(null)
    }

    override fun onBackgroundIsLoaded() {

    }

    override fun onStartRescale() {

    }

    /**
     * Rebinding with the stored element and debug flag reloads the images at the adapter's new
     * scale once rescaling ends.
     */
    override fun onEndRescale() {
        element?.let { onBind(it, adapter!!, showDebugInfo) }
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        movieIsInFullscreen = false
    }

    override fun onPause() {

    }

    override fun onResume() {
        if (element is TWXMovie) {
            val movie = element as TWXMovie
            // Skips while movieIsInFullscreen is set, so repeated onResume calls open the movie
            // only once until onBind or onReset clears the flag.
            if (movie.isAutoplay && adapter!!.isPageVisible() && !movieIsInFullscreen) {
                resume()
            }
        }
    }

    override fun stop() {

    }

    override fun pause() {

    }

    override fun resume() {
        // Works the same as play: it marks the movie as fullscreen and asks the adapter's listener
        // to show this element, with null as the first argument.
        movieIsInFullscreen = true
        if (adapter!!.listener != null) {
            adapter!!.listener.onFullscreenClicked(null, element)
        }
    }

    override fun play() {
        movieIsInFullscreen = true
        if (adapter!!.listener != null) {
            adapter!!.listener.onFullscreenClicked(null, element)
        }
    }
}
