/*
 * A fun interface, so a lambda can receive the result.
 */
package com.allalin.articlelibrary.data.callbacks

fun interface TWXCallbackWithResult<T> {
    fun callback(result: T)
}
