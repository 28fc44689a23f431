package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXSettingsViewModel

/**
 * The settings: version, links, purchases, cache, analytics and, in debug mode, the exports and
 * device tools (TWXSettingsViewModel).
 */
class TWXSettingsFragment : TWXBaseFragment() {

    /**
     * Null until onCreateView runs, and replaced by a new model each time the view is created.
     */
    var viewModel: TWXSettingsViewModel? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val model = TWXSettingsViewModel(project, collection, contentItem, requireActivity(), this, switcher!!)
        viewModel = model
        switcher!!.updateTitle(getString(R.string.menu_settings))

        view.findViewById<TextView>(R.id.settings_version).text = model.versionInfo
        view.findViewById<TextView>(R.id.settings_copyright).text = model.copyrightInfo
        // When the model has no privacy-policy title, the button falls back to the built-in label.
        view.findViewById<Button>(R.id.settings_privacy_policy).text = model.privacyPolicyTitle ?: getString(R.string.settings_privacy_policy)
        // The subscriptions button shows only when a project is present, and the debug group shows
        // only in debug mode.
        view.findViewById<View>(R.id.settings_subscriptions).visibleIf(project != null)
        view.findViewById<View>(R.id.settings_debug).visibleIf(model.isDebug)
        val progress = view.findViewById<View>(R.id.settings_progress)
        model.isLoading.bind(progress) { progress.visibleIf(it.get()) }
        val restore = view.findViewById<View>(R.id.settings_restore_purchases)
        model.hasPurchases.bind(restore) { restore.visibleIf(it.get()) }
        val analytics = view.findViewById<SwitchCompat>(R.id.settings_analytics)
        analytics.isChecked = model.analyticsEnabled
        // The checked state is set before the listener is attached, so setting it from the model
        // does not write the same value back.
        analytics.setOnCheckedChangeListener { _, checked -> model.analyticsEnabled = checked }

        val actions = mapOf<Int, () -> Unit>(
                R.id.settings_privacy_policy to model::goToPrivacyPolicy,
                R.id.settings_support_site to model::goToSupportSite,
                R.id.settings_report_a_problem to model::goToReportAProblem,
                R.id.settings_subscriptions to model::goToSubscriptions,
                R.id.settings_restore_purchases to model::restorePreviousPurchases,
                R.id.settings_clean_cache to model::cleanUpCache,
                R.id.settings_export_database to model::exportDatabase,
                R.id.settings_export_search_database to model::exportSearchDatabase,
                R.id.settings_export_cache to model::exportCache,
                R.id.settings_register_test_device to model::registerTestDevice,
                R.id.settings_disk_usage to model::calculateDiskUsage)
        // Each tap runs the mapped model method. Adding a button takes one table entry and a view
        // with that id in the layout.
        for ((id, action) in actions) view.findViewById<View>(id).setOnClickListener { action() }
        return view
    }
}
