/*
 * Backs a paywall screen. On construction it loads the project's duration records from the Room
 * database, asks the purchase repository for options matching the paywall type, and hands them to
 * the store check. Results come back through the overridden PurchaseCallback methods. These store
 * the options, set the flags behind the restore sections and turn billing response codes into a
 * bindable error text. The companion binding adapter inflates one row per option of a requested
 * type, and row clicks return through the callback from getOnPurchaseOptionsClicked.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.databinding.Bindable
import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXIPurchaseRepository
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutPaywallItemBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseFragmentViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher
import kotlin.jvm.JvmStatic

/**
 * activity and switcher are force-unwrapped for the base class, so a null for either throws at
 * construction. collection must also be non-null once the duration query returns, because every
 * paywall-type branch unwraps it.
 */
class TWXPaywallViewModel(
    project: TWXProject,
    val collection: TWXCollection?,
    val item: TWXContentItem?,
    paywallType: Int,
    displayRestoreButton: Boolean,
    activity: Activity?,
    fragment: Fragment?,
    switcher: TWXFragmentSwitcher?
) : TWXBaseFragmentViewModel<Fragment>(
    project, activity!!, fragment, switcher!!
), TWXIPurchaseRepository.PurchaseCallback {

    /**
     * Set only in onBillingSucces; onPurchasesUpdated reads it to match bought purchases against
     * the offered options.
     */
    val purchaseOptions = ObservableField<List<TWXNewPurchaseOption>>()
    val purchaseError = ObservableField<String>()
    val isLoading = ObservableBoolean(false)
    /**
     * These two flags are only ever set to true in this class, never back to false.
     */
    val hasBuyPurchases = ObservableBoolean(false)
    val hasSubPurchases = ObservableBoolean(false)

    val repository: TWXIPurchaseRepository = TWXPurchaseRepository()

    init {

        // The durations of project.id feed every option builder below. A null result is unwrapped,
        // so the query must return a list.
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<List<TWXDuration>?>{

            override fun executeQuery(database: TWXDatabase): List<TWXDuration> {
                return database.durationDao()!!.getByProjectId(project.id)!!
            }

            override fun onResult(result: List<TWXDuration>?) {
                val purchaseItems = when (paywallType) {
                    // 0 == collection, 1 == item, anything else == project
                    0 -> repository.getPurchaseOptionsForCollection(collection!!, result!!)
                    // The item branch needs both collection and item to be non-null.
                    1 -> repository.getPurchaseOptionsForContentItem(collection!!, item!!, result!!)
                    else -> repository.getPurchaseOptionsForProject(collection!!, result!!)
                }
                // With an empty option list no store check starts here, so purchaseOptions stays
                // unset.
                if (purchaseItems.size > 0) {
                    // The filter flag is the negation of includePurchasesThatAreNotInStore, so it
                    // is currently false. displayRestoreButton is passed through and comes back in
                    // onBillingSucces.
                    repository.checkItemsInStore(activity!!, this@TWXPaywallViewModel, purchaseItems, !includePurchasesThatAreNotInStore(), displayRestoreButton)
                }

            }

        })
    }

    /*
        Customizing. Options
     */
    internal fun includePurchasesThatAreNotInStore(): Boolean {
        // Returning true lets onBillingSucces count types 3 and 4 toward the restore flags, and
        // makes checkItemsInStore receive false.
        return true
    }

    /**
     * Returns null without a project or without entitlement support. A stored token selects the
     * logout text; otherwise the login text is used. An empty string is turned into null, so the
     * binding sees one value for both the missing and the blank case.
     */
    @Bindable
    fun getEntitlementsDescription(): String? {
        val project = project.get()
        return if (project == null || !project.supportsEntitlements()) {
            null
        } else if (project.hasEntitlementToken()) {
            // logout and cancel
            if (project.entitlementsLogoutDescription == null || project.entitlementsLogoutDescription!!.isEmpty()) {
                null
            } else {
                project.entitlementsLogoutDescription
            }
        } else {
            // login and cancel
            if (project.entitlementsLoginDescription == null || project.entitlementsLoginDescription!!.isEmpty()) {
                null
            } else {
                project.entitlementsLoginDescription
            }
        }
    }

    /**
     * Uses the same selection as getEntitlementsDescription, applied to the title fields instead.
     */
    @Bindable
    fun getEntitlementsTitle(): String? {
        val project = project.get()
        return if (project == null || !project.supportsEntitlements()) {
            null
        } else if (project.hasEntitlementToken()) {
            // logout and cancel
            if (project.entitlementsLogoutTitle == null || project.entitlementsLogoutTitle!!.isEmpty()) {
                null
            } else {
                project.entitlementsLogoutTitle
            }
        } else {
            // login and cancel
            if (project.entitlementsLoginTitle == null || project.entitlementsLoginTitle!!.isEmpty()) {
                null
            } else {
                project.entitlementsLoginTitle
            }
        }
    }

    @Bindable
    fun getOnPurchaseOptionsClicked() : TWXCallbackWithResult<TWXNewPurchaseOption> {
        // Each call builds a new wrapper around this view model, rather than reusing one instance.
        return PurchaseOptionsClickedCallback(this)
    }

    @Bindable
    fun getPrivacyPolicyTitle() : String? {
        val project = project.get()
        return project?.privacyPolicyButtonTitle
    }

    fun goToPrivacyPolicy() {
        val project = project.get()
        val bundle = Bundle()
        // Without a project a fixed fallback address is used. Otherwise the project's own privacy
        // URL goes under the same key, even if that URL is null.
        if (project == null) {
            bundle.putString("url.webview", "https://portal.example/privacy?app=reader")
        } else {
            bundle.putString("url.webview", project.privacyPolicyUrl)
        }
        switcher.switchFragment(5, "to_webview", bundle)
    }

    fun goToSettings() {
        val bundle = Bundle()
        switcher.switchFragment(0, "to_settings", bundle)
    }

    /*
        Errors / Responses
     */
    internal fun getErrorMessage(responseCode: Int): String? {
        // Each listed failure fills the purchase_error format with a specific detail string;
        // DEVELOPER_ERROR and ERROR share the same detail. SERVICE_DISCONNECTED gives null for
        // reviewers. Any unlisted code puts the raw number into the format; for example, 42 yields
        // purchase_error filled with 42.
        return when (responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> if (isReviewer) {
                null
            } else {
                getString(R.string.purchase_error, getString(R.string.purchase_error_service_disconnected))
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> getString(R.string.purchase_error, getString(R.string.purchase_error_service_unavailable))
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> getString(R.string.purchase_error, getString(R.string.purchase_error_billing_unavailable))
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> getString(R.string.purchase_error, getString(R.string.purchase_error_item_unavailable))
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> getString(R.string.purchase_error, getString(R.string.purchase_error_error))
            BillingClient.BillingResponseCode.ERROR -> getString(R.string.purchase_error, getString(R.string.purchase_error_error))
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> getString(R.string.purchase_error, getString(R.string.purchase_error_item_not_owned))
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> getString(R.string.purchase_error, getString(R.string.purchase_error_feature_not_supported))
            // These outcomes are not errors, so they clear the displayed message.
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> null
            else -> getString(R.string.purchase_error, responseCode)
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // Both the code and a non-null list are required. An OK with null purchases falls to the
        // else branch, where getErrorMessage(OK) returns null and simply clears the error.
        if ((responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && purchases != null) {
            val purchaseOptionList = purchaseOptions.get()!!
            val project = project.get()!!
            repository.itemWasBought(activity,  purchases, purchaseOptionList, project)
        } else {
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                TWXLogger.info("User Canceled")
                // A cancel wipes any earlier error instead of showing a new one.
                purchaseError.set(null)
            } else {
                purchaseError.set(getErrorMessage(responseCode))
                TWXLogger.error("Purchase option not available: $responseCode")
            }
        }
    }

    /**
     * Does nothing without a project. With a token, it clears the token, writes the project back,
     * and finishes the activity only after the write's result arrives. Without a token, it
     * switches to the login fragment.
     */
    fun onClickEntitlements(v: View) {
        val project = project.get()
        if (project != null) {
            if (project.hasEntitlementToken()) {
                project.entitlementToken = null
                TWXDatabaseHelper.executeTask(activity, object : RoomCallback<Any> {
                    override fun executeQuery(database: TWXDatabase): Any? {
                        database.projectsDao()!!.insert(project)
                        return null
                    }
                    override fun onResult(result: Any?) {
                        TWXActivityKit.finishWithMessage(5, activity)
                    }
                })
            } else {
                switcher.switchFragment(2, "login", null)
            }
        }
    }

    /**
     * The restore flags change only when displayRestoreButton is true, and each flag is set at
     * most once. For types [1, 0, 1] the first option sets the buy flag and the second sets the
     * sub flag; the loop then breaks. The options are stored whether or not any flag changed.
     */
    override fun onBillingSucces(options: ArrayList<TWXNewPurchaseOption>, displayRestoreButton: Boolean) {
        for (option in options) {
            if (option.type == 1 && !hasBuyPurchases.get() && displayRestoreButton) {
                hasBuyPurchases.set(true)
            } else if (option.type == 0 && !hasSubPurchases.get() && displayRestoreButton) {
                hasSubPurchases.set(true)
            } else if (option.type == 3 && !hasBuyPurchases.get() && includePurchasesThatAreNotInStore() && displayRestoreButton) {
                hasBuyPurchases.set(true)
            } else if (option.type == 4 && !hasSubPurchases.get() && includePurchasesThatAreNotInStore() && displayRestoreButton) {
                hasSubPurchases.set(true)
            }

            // Once both flags are true, no later option can change anything, so the rest of the
            // list is skipped.
            if (hasBuyPurchases.get() && hasSubPurchases.get()) {
                break
            }
        }
        purchaseOptions.set(options)
    }

    override fun onBillingError(responseCode: Int) {
        // Store-check failures use the same mapping as purchase updates, so ignorable codes leave
        // no message.
        purchaseError.set(getErrorMessage(responseCode))
    }

    /**
     * Scanned apps only get a message that there are no previous purchases. Otherwise the loading
     * flag goes up and a restore run starts, which requires a project to be present.
     */
    fun onRestorePurchases() {
        if (!TWXReaderSettings.isIsScannedApp()) {
            isLoading.set(true)
            val completion = RestorePurchasesCallback(this)
            TWXRestorePurchaseRepo(completion, project.get()!!, activity).start()
        } else {
            TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.no_previous_purchases, activity, null)
        }
    }

    /*
        Static methods
     */
    companion object {

        @JvmStatic
        @BindingAdapter("items", "onItemClicked", "purchaseType")
        fun addItems(linearLayout: LinearLayout, options: List<TWXNewPurchaseOption>?, callback: TWXCallbackWithResult<TWXNewPurchaseOption>?, purchaseType: String) {

            if (options == null) {
                return
            }

            // Maps the XML purchaseType string onto the option type codes used in onBillingSucces.
            // An unrecognized string gives -1, which none of the four named types equals.
            val type = when(purchaseType) {
                "subscribe" -> 0
                "buy" -> 1
                "not-in-store-buy" -> 3
                "not-in-store-subscribe" -> 4
                else -> -1
            }


            for (option in options) {
                if (option.type == type) {
                    // The row is inflated against the layout for its layout parameters but not
                    // attached, because it is added explicitly below.
                    val binding = LayoutPaywallItemBinding.inflate(LayoutInflater.from(linearLayout.context), linearLayout, false)
                    binding.purchaseOption = option

                    binding.root.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // A null callback leaves rows visible but inert when clicked.
                            if (callback != null) {
                                callback.callback(option)
                            }
                        }
                    })

                    linearLayout.addView(binding.root)
                }
            }
        }
    }
}
