package com.allalin.allalin

import java.util.Locale

/**
 * File name and size helpers shared by the libraries.
 */
object Allalin {

    /**
     * The last path segment, without a query or fragment: "https://host/a/b.pdf?x=1" gives "b.pdf".
     */
    @JvmStatic
    fun fileBaseName(path: String?): String {
        if (path == null) {
            return ""
        }
        return path.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
    }

    @JvmStatic
    fun fileBaseNameWithoutExtension(path: String): String {
        val name = fileBaseName(path)
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(0, dot) else name
    }

    /**
     * The extension without its dot, or an empty string when the name has none.
     */
    @JvmStatic
    fun fileExt(path: String?): String {
        val name = fileBaseName(path)
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(dot + 1) else ""
    }

    /**
     * Binary units: 1536 gives "1.5 KB".
     */
    @JvmStatic
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes B"
        }
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble() / 1024
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit])
    }
}
