package com.allalin.articlelibrary.kits

import android.graphics.Typeface
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object TWXFontKit {

    private val fonts = ConcurrentHashMap<String, Typeface>()

    /**
     * Loads a downloaded font file once and keeps it; null when the file is missing or unreadable.
     */
    @JvmStatic
    fun getFontFromPath(path: String): Typeface? {
        fonts[path]?.let { return it }
        if (!TWXFileKit.fileExists(path)) {
            return null
        }
        return try {
            Typeface.createFromFile(path).also { fonts[path] = it }
        } catch (e: Exception) {
            TWXLogger.error(e)
            null
        }
    }
}
