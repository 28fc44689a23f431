/*
 * Base for elements that contain child elements, kept in separate lists by kind, and that report
 * their content size at a scale. getElements joins those lists into one, with the background tiles
 * first. addBackgroundViews fills backgroundImages with tiles that cover the given area and makes
 * this holder each tile's parent. addButtons appends to the button list.
 */
package com.allalin.pageslibrary.models

import com.allalin.pageslibrary.models.background.TWXBackgroundImage

abstract class TWXMediaHolder(id: String?, top: Double, bottom: Double, left: Double, right: Double, isKeepOnScreen: Boolean) : TWXTwixlElement(id, top, bottom, left, right, isKeepOnScreen) {

    open var movies = java.util.ArrayList<TWXMovie>()
    open var sounds = java.util.ArrayList<TWXSound>()
    open var webviewers = java.util.ArrayList<TWXWebviewer>()
    var imagessequences = java.util.ArrayList<TWXImageSequence>()
    open val buttons: java.util.ArrayList<TWXButton> = java.util.ArrayList<TWXButton>()
    open abstract val number: Int
    open abstract val url: String
    open abstract fun getContentW(scale: Double) :Int
    open abstract fun getContentH(scale: Double) :Int
    val backgroundImages: java.util.ArrayList<TWXBackgroundImage> = java.util.ArrayList<TWXBackgroundImage>()


    /**
     * A new list is built on each call in a fixed order: background tiles, movies, sounds, web
     * viewers, image sequences, then buttons.
     */
    open fun getElements() : java.util.ArrayList<TWXTwixlElement> {
        return arrayListOf<TWXTwixlElement>().apply {
            addAll(backgroundImages)
            addAll(movies)
            addAll(sounds)
            addAll(webviewers)
            addAll(imagessequences)
            addAll(buttons)
        }
    }
    /**
     * Tiles are 250 wide by 300 high unless an axis is full, in which case one tile spans it. With
     * width 600 and height 700: horizontal and vertical are both 3, both remainders are 100, and 9
     * tiles are made, the last one from 500..600 across by 600..700 down. A zero width or height
     * returns without adding tiles.
     */
    fun addBackgroundViews(width : Double, height : Double, isTransparent : Boolean, fullHorizontal : Boolean, fullVertical : Boolean){
        if (width == 0.0 || height == 0.0)
            return

        val minW = if (fullHorizontal) kotlin.math.ceil(width).toInt() else 250
        val minH = if (fullVertical) kotlin.math.ceil(height).toInt() else 300
        var remainingH = height % minH
        var remainingW = width % minW
        val horizontal = kotlin.math.ceil(width/minW).toInt()
        val vertical = kotlin.math.ceil(height/minH).toInt()
        // When the size divides evenly the remainder is 0, so the last tile gets full size. For
        // example, width 500 gives a last column 250 wide, not 0.
        if (remainingH == 0.0 || remainingH.toDouble().isNaN())
            remainingH = minH.toDouble()
        if (remainingW == 0.0 || remainingW.toDouble().isNaN())
            remainingW = minW.toDouble()

        // Columns are the outer loop and rows the inner one, so tiles are added column by column
        // and the bottom-right tile comes last.
        for (i in 0 until horizontal) {
            for (j in 0 until vertical) {
                val backLeft = i*minW.toDouble()
                val backTop = j*minH.toDouble()
                val bImage : TWXBackgroundImage
                // The corner tile is cut on both axes, the last column only in width and the last
                // row only in height.
                if (i == horizontal-1 && j == vertical - 1) {
                    bImage = TWXBackgroundImage("back_$id", backTop, (backTop+remainingH), backLeft, (backLeft+remainingW), i, j, minW, minH, horizontal, vertical)
                }
                else if (i == horizontal-1){
                    bImage = TWXBackgroundImage("back_$id", backTop, (backTop+minH), backLeft, (backLeft+remainingW), i, j, minW, minH, horizontal, vertical)
                }
                else if (j == vertical-1){
                    bImage = TWXBackgroundImage("back_$id", backTop, (backTop+remainingH), backLeft, (backLeft+minW), i, j, minW, minH, horizontal, vertical)
                }
                else {
                    bImage = TWXBackgroundImage("back_$id", backTop, (backTop+minH), backLeft, (backLeft+minW), i, j, minW, minH, horizontal, vertical)
                }
                // Every tile gets the id "back_$id", this holder as parent and the same
                // transparency flag.
                bImage.setParent(this)
                bImage.isTransparent = isTransparent
                backgroundImages.add(bImage)
            }
        }
        // The last tile must end exactly at width and height, and the list size must equal
        // horizontal*vertical, otherwise this throws. The list is never cleared, so a second call
        // on the same holder fails the count check.
        val lastImage = backgroundImages[backgroundImages.size - 1]

        if (height == lastImage.bottom && width == lastImage.right && horizontal * vertical == backgroundImages.size){
        }
        else
            throw java.lang.RuntimeException("MEASUREMENTS IS NOT CORRECT:W" + width +"H" + height +"SH" + minH + "SW" + minW + "HT" + horizontal + "VT" + vertical + "DH" + remainingH + "DW" + remainingW)
    }


    /**
     * Appends the given buttons to any already held; it does not replace them.
     */
    open fun addButtons(buttons: ArrayList<TWXButton>?) {
        this.buttons.addAll(buttons!!)
    }

}
