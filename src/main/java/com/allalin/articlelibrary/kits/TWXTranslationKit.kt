/*
 * Looks up a string resource's text through the given context.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import kotlin.jvm.JvmStatic

object TWXTranslationKit {

    @JvmStatic
    fun translate(context: Context, resId: Int): String = context.getString(resId)
}
