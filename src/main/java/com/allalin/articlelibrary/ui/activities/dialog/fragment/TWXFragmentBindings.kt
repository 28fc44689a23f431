package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Looper
import android.view.View
import androidx.databinding.Observable

/**
 * Joins a view model's observable to a view: set now, and again on the main thread whenever it
 * changes.
 */
internal fun <T : Observable> T.bind(view: View, set: (T) -> Unit) {
    set(this)
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            if (Looper.myLooper() == Looper.getMainLooper()) set(this@bind) else view.post { set(this@bind) }
        }
    })
}

internal fun View.visibleIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
