/*
 * Drives the app from its first screen to the last one it opens, then reports that screen as text
 * and as an image. Each activity that nextStarted returns is opened and replaces the current
 * screen, and the loop ends at the first null. The final screen's action bar title and visible
 * texts are printed, and its decor view is drawn into a PNG under target.
 */
package com.allalin.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.ReaderTestHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): opens the app as a user does, on the platform's stand-in, follows
 * the screens it opens until one settles, prints it and saves a screenshot.
 * `mvn -B test -Dtest=ReaderStart -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class ReaderStart {

    @Test
    fun start() {
        ReaderTestHost().use { host ->
            println("Platform stand-in at " + host.platform.url())
            var screen: Activity = host.launch()
            while (true) {
                val next = host.nextStarted(10) ?: break
                screen = host.open(next)
            }
            host.settle(5) { false }
            val title = (screen as? AppCompatActivity)?.supportActionBar?.title
            println("Screen: " + screen.javaClass.simpleName + "  title: " + title)
            texts(screen.window.decorView).forEach { println("  " + it) }

            val root = screen.window.decorView
            // Bitmap.createBitmap throws on a zero width or height, so a view that has not been
            // laid out still gives a 1 by 1 image.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screen.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        }
    }

    /**
     * Walks the tree depth first in child order; a view that is not VISIBLE hides its whole
     * subtree, and a TextView with blank text adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
