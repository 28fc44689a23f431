package com.allalin.articlelibrary.data.callbacks

/**
 * A null error means the work completed; callers also hand results back through it as text.
 */
interface TWXCallbackCompletion {
    fun complete(error: String?)
}
