/*
 * Shows a cropped slice of a local thumbnail file under the page's other content. onBind decodes,
 * on a Needle background thread, only the region matching this element's vertical span within its
 * parent, then posts the bitmap to the main thread. IOExceptions go to the adapter's listener on
 * the main thread. onUnBind and onDestroy clear the view, and the other lifecycle hooks do
 * nothing.
 */
package com.allalin.pageslibrary.viewholders.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.widget.ImageView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.background.TWXTumb
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import needle.Needle
import java.io.File
import java.io.IOException

class TWXTumbnailHolder(context: Context) : TWXBaseArticleViewHolder<ImageView, TWXTumb>(context, ImageView(context)) {

    /**
     * Shared by every decode: RGB_565 halves memory per pixel, and inSampleSize 2 asks for half
     * the width and height.
     */
    private val bitmapOptions: BitmapFactory.Options = BitmapFactory.Options()

    init {
        baseView!!.scaleType = ImageView.ScaleType.FIT_XY
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
        bitmapOptions.inSampleSize = 2
        bitmapOptions.inJustDecodeBounds = true
        // Negative elevation keeps the thumbnail beneath sibling views at elevation zero or above.
        baseView.elevation = -10f
    }

    override fun getId(): String {
        return "thumb"
    }

    override fun onResume() {

    }

    override fun onBind(element: TWXTumb, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        Needle.onBackgroundThread().execute {
            try {
                var file: File? = adapter.listener!!.getTumbUrl(element)
                // Nothing is drawn when the scale is not positive, the listener returns null, or
                // the file is absent.
                if (adapter.scale > 0 && file != null) {
                    if (file.exists()) {
                        val regionDecoder = BitmapRegionDecoder.newInstance(file.absolutePath, true)
                        val rectHeight = element.getHeight(adapter.scale)
                        val rectWidth = element.getWidth(adapter.scale)
                        val rectY = element.getStartY(adapter.scale)
                        // ratio between the decoded image and the parent's displayed height
                        val scale = regionDecoder.height.toDouble() / (element.parent!!.getHeight(adapter.scale))
                        val h: Double = rectHeight * scale
                        val w: Double = rectWidth * scale
                        val x: Double = 0.0 * scale
                        val y: Double = rectY * scale
                        // A non-positive region skips decoding and leaves whatever bitmap was
                        // already shown.
                        if (w > 0 && h > 0) {
                            val bitmap = regionDecoder.decodeRegion(Rect(x.toInt(), y.toInt(), Math.ceil(x + w).toInt(), Math.ceil(y + h).toInt()), bitmapOptions)
                            // Views may only be touched on the main thread, so the bitmap is
                            // posted back.
                            Needle.onMainThread().execute { baseView!!.setImageBitmap(bitmap) }
                        }
                    }
                }
            } catch (e: IOException) {
                Needle.onMainThread().execute { adapter.listener.onArticlePageException(e) }
            }
        }
    }

    override fun onUnBind() {
        baseView!!.setImageBitmap(null)
    }

    override fun onBackgroundIsLoaded() {
    }

    override fun onDestroy() {
        baseView!!.setImageDrawable(null)
    }

    override fun onPause() {

    }

    override fun onStartRescale() {

    }

    override fun onEndRescale() {
    }

    override fun onReset(animated: Boolean, sender: Any?) {

    }


    /**
     * Supplies the local file holding the thumbnail for an element.
     */
    interface Listener {
        fun getTumbUrl(tumb: TWXTumb): File
    }

}
