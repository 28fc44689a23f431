/*
 * Returns a new random UUID as an uppercase hyphenated string.
 */
package com.allalin.articlelibrary.util.categories

import java.util.UUID
import kotlin.jvm.JvmStatic

object TWXUUID {

    @JvmStatic
    fun UUIDString(): String = UUID.randomUUID().toString().uppercase()
}
