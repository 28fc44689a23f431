/*
 * Binds each page of the PDF to a grid cell. It renders the page synchronously into a bitmap sized
 * to the thumbnail width and labels it with its one-based number. The cell at the page given as
 * current gets the focus colour. A tap reports the cell's page index to the listener.
 */
package com.allalin.pdflibrary.list

import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pdflibrary.R
import com.allalin.pdflibrary.models.TWXPdfPageHelper
import com.zaltero.sdk.common.Progressive
import com.zaltero.sdk.pdf.PDFDoc
import com.zaltero.sdk.pdf.Renderer

/**
 * The pages of the document as thumbnails with their numbers; the current page is marked with the
 * focus colour, and a tap on a page reports it.
 */
class TWXPageViewAdapter(
    private val doc: PDFDoc,
    private val currentPage: Int,
    private val focusColor: Int,
    private val listener: TWXPageViewListener
) : RecyclerView.Adapter<TWXPageViewAdapter.PageHolder>() {

    interface TWXPageViewListener {
        fun onPagePressed(page: Int)
    }

    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.page_image)
        val number: TextView = view.findViewById(R.id.page_number)
    }

    /**
     * Read once at construction, so the item count stays fixed for this adapter.
     */
    private val pageCount = doc.pageCount

    override fun getItemCount(): Int = pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        return PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.twx_pdf_page_item, parent, false))
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // Loading and rendering run on the main thread, once per bind, so recycled cells
        // re-render.
        val page = TWXPdfPageHelper.loadPage(doc, position, 0)
        if (page != null) {
            val width = holder.itemView.resources.getDimensionPixelSize(R.dimen.pdf_thumbnail_width)
            // Height keeps the page's aspect ratio. With a 300 px thumbnail and a 612×792 page
            // this gives 300×792/612 = 388.2, truncated to 388. maxOf(1, …) stops a very wide page
            // from asking for a zero-height bitmap.
            val bitmap = Bitmap.createBitmap(width, maxOf(1, (width * page.height / page.width).toInt()), Bitmap.Config.ARGB_8888)
            val progressive = Renderer(bitmap).startRender(page, null)
            // The loop spins until resume returns anything other than TO_BE_CONTINUED.
            while (progressive.resume() == Progressive.TO_BE_CONTINUED) {
                // Rendered in steps until done.
            }
            holder.image.setImageBitmap(bitmap)
        } else {
            // This clears a bitmap a recycled cell may still show from another page.
            holder.image.setImageDrawable(null)
        }
        holder.number.text = (position + 1).toString()
        holder.itemView.setBackgroundColor(if (position == currentPage) focusColor else Color.TRANSPARENT)
        // The position is read at tap time rather than captured at bind, so it follows later
        // moves. It is RecyclerView.NO_POSITION (-1) if the item is gone.
        holder.itemView.setOnClickListener { listener.onPagePressed(holder.bindingAdapterPosition) }
    }
}
