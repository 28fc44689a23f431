/*
 * Tests TWXColorKit under Robolectric so that android.graphics.Color is available. Colour strings
 * parse to Color ints with or without a leading '#'. Unreadable or null input falls back to the
 * given default, and an extra fraction scales the alpha. A button tint list picks a colour for
 * each view state.
 */
package com.allalin.articlelibrary.kits

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TWXColorKitTest {

    @Test
    fun parsesTheColoursThatStylesGive() {
        assertEquals(Color.RED, TWXColorKit.parseColor("FF0000"))
        assertEquals(Color.BLUE, TWXColorKit.parseColor("#0000FF"))
        assertEquals(Color.WHITE, TWXColorKit.parseColor("0"))
        assertEquals(Color.GREEN, TWXColorKit.parseColor("not a colour", Color.GREEN))
        assertEquals(Color.GREEN, TWXColorKit.parseColor(null, Color.GREEN))
        // 255 × 0.5 is 127.5, and the expected alpha is 127, so the scaled alpha is cut down to a
        // whole number rather than rounded up.
        assertEquals(Color.argb(127, 255, 0, 0), TWXColorKit.parseColor("#FF0000", 0, 0.5))
    }

    @Test
    fun aButtonTintShowsThePressedColourWhilePressed() {
        val tint = TWXColorKit.buttonColorTint(Color.BLUE, Color.GRAY, Color.RED)
        assertEquals(Color.RED, tint.getColorForState(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed), 0))
        assertEquals(Color.BLUE, tint.getColorForState(intArrayOf(android.R.attr.state_enabled), 0))
        // An empty state set matches neither enabled entry, so the list falls through to the
        // second argument.
        assertEquals(Color.GRAY, tint.getColorForState(intArrayOf(), 0))
    }
}
