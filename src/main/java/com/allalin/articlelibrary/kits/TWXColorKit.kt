/*
 * Color helpers for views: hex strings become ARGB ints with a fallback, alpha is applied,
 * lightness tested, colors darkened or picked at random, and button tints built. Every string
 * overload funnels into parseColor(String?, Int), whose result the alpha overloads then re-alpha.
 */
package com.allalin.articlelibrary.kits

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import java.util.Random

import kotlin.jvm.JvmStatic

object TWXColorKit {

    private val rnd = Random()

    @JvmStatic
    fun colorIsLight(color: Int): Boolean {
        // Luma with the Rec. 601 weights; the color counts as light when y exceeds 127.5, e.g.
        // white gives 1 - 255/255 = 0, and gray 128 gives about 0.498, both light.
        val y = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114
        return 1 - y / 255 < 0.5
    }

    @JvmStatic
    fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Scales brightness by 0.8, e.g. V 1.0 becomes 0.8; HSVToColor returns an opaque color, so
        // any input alpha is lost.
        hsv[2] *= 0.8f
        return Color.HSVToColor(hsv)
    }

    @JvmStatic
    fun parseCleanColor(color: String): String {
        return color.replace("#", "")
    }

    @JvmOverloads
    @JvmStatic
    fun parseColor(color: String?, defaultColor: Int = 0): Int {
        var _color = color
        var parsedColor = defaultColor

        if (!TextUtils.isEmpty(_color))
            try {
                // "ff0000" becomes "#ff0000"; a bare "0" becomes "#0" and is then mapped to white.
                // Strings Color.parseColor rejects throw and leave defaultColor, which by default
                // is 0, fully transparent.
                _color = if (!_color!!.startsWith("#")) "#$_color" else _color
                _color = if ("#0" == _color) "#FFFFFF" else _color

                parsedColor = Color.parseColor(_color)
            } catch (e: Exception) {
                // Keep the default color
            }
        return parsedColor
    }

    @JvmStatic
    fun parseColor(color: Int, alpha: Double): Int {
        // alpha is a 0..1 fraction; 0.5 gives (127.5).toInt() = 127, and the input color's own
        // alpha is replaced.
        return Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
    }

    @JvmStatic
    fun parseColor(color: String, defaultColor: Int, alpha: Double): Int {
        return parseColor(parseColor(color, defaultColor), alpha)
    }

    fun parseColor(color: String, alpha: Double): Int {
        return parseColor(color, 0, alpha)
    }

    fun setBackgroundColor(view: View, cssColor: String, opacity: Double) {
        // An empty cssColor parses to 0, transparent, and its alpha is then forced to 255; a bad
        // non-empty string also yields 0 but takes the opacity.
        view.setBackgroundColor(parseColor(cssColor))

        if (!TextUtils.isEmpty(cssColor)) {
            view.background.alpha = (255 * opacity).toInt()
        } else {
            view.background.alpha = 255
        }

    }

    fun setTextColor(view: TextView, cssColor: String, opacity: Double) {
        view.setTextColor(parseColor(cssColor))

        if (!TextUtils.isEmpty(cssColor)) {
            // Sets the alpha of the whole view, not only of the text color.
            view.alpha = opacity.toFloat()
        } else {
            view.alpha = 1.0f
        }
    }

    @JvmStatic
    fun randomColor(): Int {
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
    }

    @JvmStatic
    fun buttonColorTint(enabled: Int, disabled: Int, pressed: Int): ColorStateList {

        // The first matching state wins, so pressed goes before enabled.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled))
        // Colors must line up index for index with states.
        val colors = intArrayOf(pressed, enabled, disabled)

        return ColorStateList(states, colors)
    }
}
