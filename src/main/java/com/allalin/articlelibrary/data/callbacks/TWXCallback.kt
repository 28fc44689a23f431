/*
 * A callback that takes no arguments and returns nothing.
 */
package com.allalin.articlelibrary.data.callbacks

interface TWXCallback {
    fun callback()
}
