/*
 * onCreateView builds a TWXPaywallViewModel from the fragment's project, collection, item and
 * arguments, and ties the layout to it. The purchase lists, error text, spinner and restore button
 * follow the model's observables through bind, while the entitlements, privacy policy and settings
 * views are set once. Clicks go back to the model.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXPaywallViewModel

/**
 * The paywall (TWXPaywallViewModel): arguments "paywall_type" (0 collection, 1 item, else the
 * project) and "displayPaywallRestoreButton" (true when missing).
 */
class TWXPaywallFragment : TWXBaseFragment() {

    /**
     * viewModel is set in onCreateView and is null before the view is made.
     */
    var viewModel: TWXPaywallViewModel? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val args = requireArguments()
        val view = inflater.inflate(R.layout.fragment_paywall, container, false)
        // A missing paywall_type gives 2, the project case. project and switcher must be set
        // before the view is made, or !! throws.
        val model = TWXPaywallViewModel(project!!, collection, contentItem, args.getInt("paywall_type", 2),
                args.getBoolean("displayPaywallRestoreButton", true), activity, this, switcher)
        viewModel = model
        // The title is the most specific name available: item, then collection, then project.
        switcher!!.updateTitle(contentItem?.title ?: collection?.title ?: project!!.title ?: "")

        val lists = mapOf(R.id.paywall_buy to "buy", R.id.paywall_subscribe to "subscribe",
                R.id.paywall_not_in_store_buy to "not-in-store-buy", R.id.paywall_not_in_store_subscribe to "not-in-store-subscribe")
        // Each change to the options clears and refills all four lists, and addItems gets each
        // list's type, e.g. "buy" for paywall_buy.
        model.purchaseOptions.bind(view) { options ->
            for ((id, type) in lists) {
                val list = view.findViewById<LinearLayout>(id)
                list.removeAllViews()
                TWXPaywallViewModel.addItems(list, options.get(), model.getOnPurchaseOptionsClicked(), type)
            }
        }
        val error = view.findViewById<TextView>(R.id.paywall_error)
        // A null error hides the text view.
        model.purchaseError.bind(error) { error.text = it.get(); error.visibleIf(it.get() != null) }
        val progress = view.findViewById<View>(R.id.paywall_progress)
        model.isLoading.bind(progress) { progress.visibleIf(it.get()) }
        val restore = view.findViewById<View>(R.id.paywall_restore)
        // Restore shows when either kind of purchase exists; both observables run this one check,
        // so a change to either one re-runs it.
        val showRestore = { _: Any -> restore.visibleIf(model.hasBuyPurchases.get() || model.hasSubPurchases.get()) }
        model.hasBuyPurchases.bind(restore, showRestore)
        model.hasSubPurchases.bind(restore, showRestore)
        restore.setOnClickListener { model.onRestorePurchases() }

        val entitlements = view.findViewById<Button>(R.id.paywall_entitlements)
        val entitlementsDescription = view.findViewById<TextView>(R.id.paywall_entitlements_description)
        entitlements.text = model.getEntitlementsTitle()
        // These values are read once, so later changes in the model do not reach the views.
        entitlements.visibleIf(model.getEntitlementsTitle() != null)
        entitlementsDescription.text = model.getEntitlementsDescription()
        entitlementsDescription.visibleIf(model.getEntitlementsDescription() != null)
        entitlements.setOnClickListener { model.onClickEntitlements(it) }
        val privacyPolicy = view.findViewById<Button>(R.id.paywall_privacy_policy)
        privacyPolicy.text = model.getPrivacyPolicyTitle()
        privacyPolicy.visibleIf(model.getPrivacyPolicyTitle() != null)
        privacyPolicy.setOnClickListener { model.goToPrivacyPolicy() }
        view.findViewById<View>(R.id.paywall_settings).setOnClickListener { model.goToSettings() }
        return view
    }
}
