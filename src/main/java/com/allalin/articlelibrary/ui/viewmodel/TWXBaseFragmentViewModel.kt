package com.allalin.articlelibrary.ui.viewmodel

import android.app.Activity
import androidx.databinding.ObservableField
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Base for the view models of the dialog fragments: the project they show, their screen and the
 * switcher that moves to another fragment.
 */
open class TWXBaseFragmentViewModel<F>(project: TWXProject?, val activity: Activity, val fragment: F?, val switcher: TWXFragmentSwitcher) : TWXBaseViewModel() {

    val project = ObservableField<TWXProject>()

    init {
        this.project.set(project)
    }

    fun getString(res: Int, vararg args: Any?): String = activity.getString(res, *args)
}
