package com.allalin.articlelibrary.kits

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import com.zaltero.sdk.common.Progressive
import com.zaltero.sdk.pdf.PDFDoc
import com.zaltero.sdk.pdf.Renderer
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

object TWXPicassoKit {

    /**
     * Makes the Picasso instance that Picasso.get() returns, able to load the plain file paths
     * and background tiles that the article pages ask for.
     */
    @JvmStatic
    fun performStartupTasks(context: Context) {
        val picasso = Picasso.Builder(context.applicationContext)
                .addRequestHandler(TWXFileRequestHandler())
                .build()
        try {
            Picasso.setSingletonInstance(picasso)
        } catch (e: IllegalStateException) {
            // Already set up by an earlier start in this process.
            picasso.shutdown()
        }
    }

    /**
     * Serves paths without a scheme. With handle_by_twixl=true in the query it gives one tile of a
     * page background: tile (x, y) of splitwidth x splitheight page units at the given scale,
     * cut from the page image drawn at parentWidth x parentHeight pixels.
     */
    private class TWXFileRequestHandler : RequestHandler() {

        override fun canHandleRequest(data: Request): Boolean {
            val uri = data.uri
            return uri != null && uri.scheme == null && !uri.path.isNullOrEmpty()
        }

        @Throws(IOException::class)
        override fun load(request: Request, networkPolicy: Int): Result {
            val uri = request.uri
            val file = File(uri.path!!)
            if (uri.getQueryParameter("handle_by_twixl") != "true") {
                val bitmap = BitmapFactory.decodeFile(file.path) ?: throw IOException("Cannot decode ${file.path}")
                return Result(bitmap, Picasso.LoadedFrom.DISK)
            }
            return Result(loadTile(file, uri), Picasso.LoadedFrom.DISK)
        }

        private fun loadTile(file: File, uri: Uri): Bitmap {
            val scale = uri.getQueryParameter("scale")?.toDoubleOrNull() ?: 1.0
            val parentWidth = uri.getQueryParameter("parentWidth")?.toIntOrNull() ?: 0
            val parentHeight = uri.getQueryParameter("parentHeight")?.toIntOrNull() ?: 0
            // Without tile parameters (a button's image) the whole page is the tile.
            val splitWidth = uri.getQueryParameter("splitwidth")?.toDoubleOrNull()?.times(scale) ?: parentWidth.toDouble()
            val splitHeight = uri.getQueryParameter("splitheight")?.toDoubleOrNull()?.times(scale) ?: parentHeight.toDouble()
            val x = uri.getQueryParameter("x")?.toIntOrNull() ?: 0
            val y = uri.getQueryParameter("y")?.toIntOrNull() ?: 0
            val left = (x * splitWidth).roundToInt()
            val top = (y * splitHeight).roundToInt()
            val right = minOf((left + splitWidth).roundToInt(), parentWidth)
            val bottom = minOf((top + splitHeight).roundToInt(), parentHeight)

            if (file.name.endsWith(".pdf", ignoreCase = true)) {
                val page = renderPdfPage(file, uri.getQueryParameter("page")?.toIntOrNull() ?: 0, parentWidth, parentHeight)
                if (parentWidth <= 0 || parentHeight <= 0) return page
                return Bitmap.createBitmap(page, left, top, right - left, bottom - top)
            }
            val decoder = BitmapRegionDecoder.newInstance(file.path) ?: throw IOException("Cannot decode ${file.path}")
            try {
                if (parentWidth <= 0 || parentHeight <= 0) {
                    return decoder.decodeRegion(Rect(0, 0, decoder.width, decoder.height), null)
                }
                val factorX = decoder.width.toDouble() / parentWidth
                val factorY = decoder.height.toDouble() / parentHeight
                val region = Rect((left * factorX).roundToInt(), (top * factorY).roundToInt(),
                        (right * factorX).roundToInt().coerceAtMost(decoder.width), (bottom * factorY).roundToInt().coerceAtMost(decoder.height))
                return decoder.decodeRegion(region, null)
            } finally {
                decoder.recycle()
            }
        }

        /**
         * The page drawn by the PDF SDK at width x height pixels, or at its own size in points
         * when no size is given.
         */
        private fun renderPdfPage(file: File, index: Int, width: Int, height: Int): Bitmap {
            val doc = PDFDoc(file.readBytes())
            try {
                val loading = doc.startLoad(null, false, null)
                while (loading.resume() == Progressive.TO_BE_CONTINUED) {
                    // Loaded in steps until done.
                }
                val page = doc.getPage(index)
                val bitmap = Bitmap.createBitmap(if (width > 0) width else page.width.roundToInt(),
                        if (height > 0) height else page.height.roundToInt(), Bitmap.Config.ARGB_8888)
                val rendering = Renderer(bitmap).startRender(page, null)
                while (rendering.resume() == Progressive.TO_BE_CONTINUED) {
                    // Rendered in steps until done.
                }
                return bitmap
            } finally {
                doc.delete()
            }
        }
    }
}
