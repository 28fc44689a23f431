package com.allalin.articlelibrary.util.categories

import android.net.Uri
import kotlin.jvm.JvmStatic

object TWXString {

    @JvmStatic
    fun addQueryParameter(url: String, name: String, value: String): String {
        return Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString()
    }

    private val placeholder = Regex("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}")

    /**
     * Fills the {{key}} placeholders of a text from the library; a key it lacks gives "".
     */
    @JvmStatic
    fun remapString(string: String?, library: Map<String, String?>?): String {
        if (string == null) {
            return ""
        }
        return placeholder.replace(string) { library?.get(it.groupValues[1]) ?: "" }
    }
}
