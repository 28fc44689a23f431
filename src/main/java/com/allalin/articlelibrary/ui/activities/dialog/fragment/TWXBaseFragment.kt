/*
 * Base for dialog fragments that read an optional project, collection and content item from their
 * arguments under the keys "project", "collection" and "contentItem", and that treat the hosting
 * activity as a fragment switcher. Subclasses call super.onCreateView first to fill these fields
 * and then build their own view. The overridable hooks do nothing and return false or null by
 * default.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

abstract class TWXBaseFragment : Fragment() {

    @JvmField
    var switcher: TWXFragmentSwitcher? = null

    @JvmField
    var project: TWXProject? = null
    @JvmField
    var collection: TWXCollection? = null
    @JvmField
    var contentItem: TWXContentItem? = null

    open fun onBackPressed(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws a ClassCastException if the host activity is not a TWXFragmentSwitcher,
        // and requireArguments throws when no arguments were set.
        switcher = activity as TWXFragmentSwitcher?

        project = requireArguments().getParcelable("project")
        collection = requireArguments().getParcelable("collection")
        contentItem = requireArguments().getParcelable("contentItem")

        return null
    }

    open fun onSaveInstanceStateParent(): Bundle? {
        return null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }
}
