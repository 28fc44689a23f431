/*
 * Draws one content item as a cell from a TWXItemStyle. The holder inflates one layout and, on
 * each bind, applies one of three constraint sets chosen by the style's textPosition. onBind fills
 * the title, description and price through bindText and loads the cover with Picasso, and onUnbind
 * cancels that load. Click, long click and icon taps are reported to the listener with whatever
 * item was bound last. Subclasses extend onBind and onUnbind and share imageView, item and
 * project.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.squareup.picasso.Picasso

/**
 * A cell drawn by an item style: the cover, and the title, description and price filled from the
 * item's text library, below the cover ("bottom"), over it ("center") or left out ("none").
 * Collection links carry an icon that keeps their collection offline.
 */
open class TWXItemStyleViewHolder(
    context: Context,
    protected val listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
    private val centerSet: ConstraintSet,
    private val noCenterSet: ConstraintSet,
    private val centerButCenterInvisible: ConstraintSet,
    protected val project: TWXProject
) : TWXBaseViewHolder<ConstraintLayout>(context,
        LayoutInflater.from(context).inflate(R.layout.layout_new_cell_style_without_center, null) as ConstraintLayout) {

    protected val imageView: ImageView = baseView.findViewById(R.id.imageView)
    private val titleView: TextView = baseView.findViewById(R.id.my_title)
    private val descriptionView: TextView = baseView.findViewById(R.id.my_description)
    private val priceView: TextView = baseView.findViewById(R.id.price)
    private val iconView: ImageView = baseView.findViewById(R.id.icon)
    /**
     * The item from the last onBind, or null before the first bind. The listeners read it at tap
     * time, so a recycled holder reports its current item.
     */
    protected var item: TWXContentItem? = null

    init {
        // Fills the slot the layout manager gives it. onBind later reads these params' width for
        // the cover URL.
        baseView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        baseView.setOnClickListener { listener.onContentItemClicked(item) }
        baseView.setOnLongClickListener {
            // Returning true consumes the long press, so no click follows it.
            listener.onContentItemLongClicked(item)
            true
        }
        iconView.setOnClickListener { listener.onContentItemDownloadIconClicked(item) }
    }

    open fun onBind(item: TWXContentItem?, style: TWXItemStyle, fonts: List<TWXCustomFont>?, debug: Boolean) {
        this.item = item
        // "center" applies centerSet and "none" applies centerButCenterInvisible. Any other value,
        // null included, applies noCenterSet. A set is applied on every bind because holders are
        // reused across styles.
        when (style.textPosition) {
            "center" -> centerSet
            "none" -> centerButCenterInvisible
            else -> noCenterSet
        }.applyTo(baseView)
        baseView.setBackgroundColor(TWXColorKit.parseColor(style.backgroundColor))
        val library = item?.textLibrary

        // The title template defaults to "{{title}}". It is filled from the library first, then
        // transformed with titleTextTransform, or with an empty string when the style has none.
        bindText(titleView, style.transformString(TWXString.remapString(style.titleText ?: "{{title}}", library), style.titleTextTransform ?: ""),
                style.titleColor, style.titleFontSize, fonts?.firstOrNull { it.id == style.titleFontId })
        var description = TWXString.remapString(style.descriptionText ?: "{{description}}", library)
        // In debug mode the content type and id are appended, so the description is never empty
        // and stays visible.
        if (debug) description += " [" + item?.contentType + " " + item?.id + "]"
        bindText(descriptionView, description, style.descriptionColor, style.descriptionFontSize,
                fonts?.firstOrNull { it.id == style.descriptionFontId })
        // The price comes from the library's "price" entry. When it is missing the text is empty
        // and the view becomes invisible. A size of 0 keeps the layout's size, and no font is
        // applied.
        bindText(priceView, library?.get("price") ?: "", style.priceColor, 0f, null)
        iconView.visibility = if (item?.contentType == "collection-link") View.VISIBLE else View.GONE

        val width = baseView.layoutParams?.width ?: 0
        // The cover URL is asked for only when the style shows covers. It passes whether the
        // network is reachable and the width for both sizes.
        val cover = if (style.showCoverImage) item?.getCoverImageUrl(TWXHttpKit.isReachable(context), width, width) else null
        // INVISIBLE rather than GONE, so the cover keeps its space in the layout.
        imageView.visibility = if (style.showCoverImage) View.VISIBLE else View.INVISIBLE
        if (TextUtils.isEmpty(cover)) {
            // Clearing the drawable keeps a recycled holder from showing the previous item's
            // cover.
            imageView.setImageDrawable(null)
        } else {
            Picasso.get().load(cover).fit().centerCrop().into(imageView)
        }
    }

    private fun bindText(view: TextView, text: String, color: String?, size: Float, font: TWXCustomFont?) {
        // A view that is already GONE is skipped entirely, so bindText never makes it visible
        // again.
        if (view.visibility == View.GONE) return
        view.text = text
        // Empty text hides the view but keeps its space.
        view.visibility = if (text.isEmpty()) View.INVISIBLE else View.VISIBLE
        // The view's current text colour is passed to parseColor along with the style's colour.
        view.setTextColor(TWXColorKit.parseColor(color, view.currentTextColor))
        // A size of 0 or less leaves the text size as it is.
        if (size > 0) view.textSize = size
        // When there is no font or no typeface, the typeface already on the view stays.
        font?.getTypeface(context)?.let { view.typeface = it }
    }

    open fun onUnbind() {
        // Cancelling the pending load keeps a late image from landing in a holder that now shows
        // another item.
        Picasso.get().cancelRequest(imageView)
    }
}
