/*
 * Shows a page's background image in an ImageView stretched to fill its bounds, fetched through
 * Picasso from a URL that the adapter's listener builds for the current scale. onBind stores the
 * adapter and element, clears the view when the element changes, and loads only while the page is
 * visible. onResume and onEndRescale reload the stored element; onPause and onReset clear the view
 * while the page is hidden. onBind must run before any reload, because loadImage dereferences the
 * stored adapter.
 */
package com.allalin.pageslibrary.viewholders.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder

class TWXBackgroundViewHolder(context: Context) : TWXBaseArticleViewHolder<ImageView, TWXBackgroundImage>(context, ImageView(context)) {

    private var adapter: TWXArticleRecyclerPageAdapter? = null
    var callback: Callback? = null
    private var fullScreen: Boolean = false
    private var image: TWXBackgroundImage? = null

    init {
        baseView?.scaleType = ImageView.ScaleType.FIT_XY
    }

    /**
     * Requests a fetch only when the element has positive width and height and shouldLoad is set;
     * otherwise it shows a transparent drawable. NO_CACHE and NO_STORE make Picasso skip reading
     * and writing its disk cache.
     */
    private fun loadImage(shouldLoad: Boolean, element: TWXBackgroundImage) {
        if (element.width > 0 && element.height > 0 && shouldLoad) {
            val p = Picasso.get()
            val adapter = adapter!!
            val w: RequestCreator = p.load(adapter.listener.getBackgroundUrl(element, adapter.scale)).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            // Opaque images decode as RGB_565 at two bytes per pixel with high priority;
            // transparent ones need the alpha channel of ARGB_8888 at four bytes.
            if (!element.isTransparent) {
                w.config(Bitmap.Config.RGB_565)
                w.priority(Picasso.Priority.HIGH)
            } else {
                w.config(Bitmap.Config.ARGB_8888)
                w.priority(Picasso.Priority.NORMAL)
            }
            // Reloading the element already shown keeps the current drawable as the placeholder,
            // so a resume or rescale does not flash empty.
            if (element == image)
                w.placeholder(baseView!!.drawable)
            else
                w.placeholder(R.drawable.empty_drawable)
            val color = ColorDrawable()
            if ("false" == "true") {
                color.color = Color.argb(80, 255, 0, 0) //DEBUG BACKGROUND COLOR
            } else {
                color.color = Color.TRANSPARENT
            }
            // The resize uses the scaled size, which can be zero even when the raw size is
            // positive, for example at a very small scale; in that case no request is made.
            if (element.getHeight(adapter.scale) > 0) {
                if (element.getWidth(adapter.scale) > 0) {
                    w.error(color).resize(element.getWidth(adapter.scale), element.getHeight(adapter.scale))
                    if (callback != null)
                        w.into(baseView, callback)
                    else
                        w.into(baseView)
                    return
                }
            }
            // Only reached when the scaled height or width is not positive; the callback, if set,
            // gets the error instead of a load.
            callback?.onError(RuntimeException("HEIGHT OR WIDTH IS NULL"))
        } else {
            val color = ColorDrawable()
            if ("false" == "true") {
                color.color = Color.argb(80, 0, 0, 255) //DEBUG BACKGROUND COLOR
            } else {
                color.color = Color.TRANSPARENT
            }
            baseView!!.setImageDrawable(color)
        }
    }

    override fun getId(): String {
        return "background"
    }

    override fun onResume() {
        if (image != null)
            loadImage(true, image!!)
    }

    override fun onBind(element: TWXBackgroundImage, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        baseView!!.elevation = element.getElevation(adapter.getMediaHolder()).toFloat()
        this.adapter = adapter
        // Clearing only on a change keeps the old bitmap for the same-element placeholder path,
        // and image is assigned after loadImage so that it still compares against the previous
        // element.
        if (!(image == element)) baseView.setImageDrawable(null)
        loadImage(adapter.isPageVisible, element)
        image = element
    }

    override fun onUnBind() {}

    override fun onBackgroundIsLoaded() {
    }

    override fun onDestroy() {
        baseView!!.setImageDrawable(null)
    }

    override fun onPause() {
        // A visible page keeps its bitmap through a pause; only hidden pages free it.
        if (adapter != null && !adapter!!.isPageVisible) {
            if (baseView != null)
                baseView!!.setImageDrawable(null)
        }
    }

    override fun onStartRescale() {}
    override fun onEndRescale() {
        if (image != null) {
            loadImage(true, image!!)
        }
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        if (adapter != null && !adapter!!.isPageVisible) {
            if (baseView != null)
                baseView!!.setImageDrawable(null)
        }
    }

    /**
     * Resolves the URL for a background at a given scale; loadImage calls it through
     * adapter.listener.
     */
    interface Listener {
        fun getBackgroundUrl(backgroundImage: TWXBackgroundImage, scale: Double): String
    }


}
