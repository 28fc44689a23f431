/*
 * Models a whole page. On construction it cuts the page into width-by-width thumbnail slices
 * stacked down its height, then adds page-wide background views. getElements merges those slices
 * with the inherited media lists and the page's scrollables and multistates into one list, with
 * slices first and buttons last. updateData passes one offset on to every child list. Equality and
 * hashing use the same six fields, so equal pages hash alike.
 */
package com.allalin.pageslibrary.models

import com.allalin.pageslibrary.models.background.TWXTumb
import java.io.Serializable
import java.util.ArrayList
import java.util.Objects

class TWXPage(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXMediaHolder(id, top, bottom, left, right, false), Serializable {

    var title: String? = null

    var full: String? = null

    private var numberTWXPage: String? = null

    var scrollables: ArrayList<TWXScrollable> = ArrayList()

    var multistates: ArrayList<TWXMultistate> = ArrayList()

    var isLongPage: Boolean = false

    private val tumbs = ArrayList<TWXTumb>()

    /**
     * Example: for width 100 and height 250, totalSlices is 2 (covering 0–100 and 100–200) and
     * decimal is 0.5 × 100 = 50, so a third slice covers 200–250.
     */
    init {
        val width = width
        val height = height

        // A zero or negative width skips slicing entirely, which also keeps height / width from
        // dividing by zero.
        if (width > 0) {
            val totalSlices = Math.floor(height / width).toInt()
            // Takes the fractional part of height / width and multiplies it by width, giving the
            // height left over below the last full slice.
            val decimal = (height / width) % 1 * width

            var i = 0
            while (i < totalSlices) {
                val diff = i * width
                // Every slice gets the same id, "tumb_" plus the page id, and spans the full page
                // width from 0.
                val image = TWXTumb("tumb_" + id, diff, diff + width, 0.0, width)
                image.startY = diff
                image.parent = this
                tumbs.add(image)
                i++
            }

            // Create last one
            if (decimal > 0) {
                val diff = totalSlices * width
                val image = TWXTumb("tumb_" + id, diff, diff + decimal, 0.0, width)
                image.startY = diff - 1
                image.parent = this
                tumbs.add(image)
            }
        }

        // Background views for the whole page
        addBackgroundViews(width, height, false, true, false)
    }

    override fun addButtons(buttons: ArrayList<TWXButton>?) {
        super.addButtons(buttons)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        // The class comparison above makes this cast succeed, so the fields below can be compared
        // directly.
        other as TWXPage
        return isLongPage == other.isLongPage
                && title == other.title
                && numberTWXPage == other.numberTWXPage
                && full == other.full
                && scrollables == other.scrollables
                && multistates == other.multistates
    }

    override val buttons: ArrayList<TWXButton>
        get() = super.buttons

    override fun getContentH(scale: Double): Int {
        return getHeight(scale)
    }

    override fun getContentW(scale: Double): Int {
        return getWidth(scale)
    }

    override fun getElements(): ArrayList<TWXTwixlElement> {
        val list = ArrayList<TWXTwixlElement>()
        list.addAll(tumbs)
        list.addAll(backgroundImages)
        list.addAll(movies)
        list.addAll(sounds)
        list.addAll(webviewers)
        list.addAll(imagessequences)
        list.addAll(scrollables)
        list.addAll(multistates)
        list.addAll(buttons)
        return list
    }

    override fun getElevation(parent: TWXMediaHolder?): Int {
        return 0
    }

    /**
     * Converts the stored one-based string to zero-based, so "3" gives 2. It throws if the number
     * was never set or is not an integer.
     */
    override val number: Int get() {
        return Integer.parseInt(numberTWXPage!!) - 1
    }

    /**
     * Throws if full was never set.
     */
    override val url: String get() {
        return full!!
    }

    override fun hashCode(): Int {
        return Objects.hash(title, numberTWXPage, full, isLongPage, scrollables, multistates)
    }

    fun isValid(): Boolean {
        return true
    }

    /* PAGEVIEW INFORMATION */

    fun setNumber(numberTWXPage: String?) {
        this.numberTWXPage = numberTWXPage
    }

    /**
     * Applies the offset to the page through the parent implementation first, then to each child
     * list so children move with the page.
     */
    override fun updateData(dx: Double, dy: Double) {
        super.updateData(dx, dy)
        for (scrollable in scrollables) {
            scrollable.updateData(dx, dy)
        }
        for (multistate in multistates) {
            multistate.updateData(dx, dy)
        }
        for (button in buttons) {
            button.updateData(dx, dy)
        }
        for (movie in movies) {
            movie.updateData(dx, dy)
        }
        for (sound in sounds) {
            sound.updateData(dx, dy)
        }
        for (webviewer in webviewers) {
            webviewer.updateData(dx, dy)
        }
        for (sequence in imagessequences) {
            sequence.updateData(dx, dy)
        }
    }

}
