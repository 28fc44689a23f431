/*
 * The paywall's version of the restore ending. It stops the loading indicator, as in the settings
 * version, but on success it finishes the activity with message 3 from the success alert's
 * callback. A store error goes into purchaseError for the paywall to show, not into an alert.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.BillingClient
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.TWXAlerter

/**
 * The paywall's restore ended: restored purchases close the paywall (message 3, as a purchase);
 * an empty history or a store error is shown.
 */
internal class RestorePurchasesCallback(private val viewModel: TWXPaywallViewModel) : TWXCallbackCompletion {
    override fun complete(error: String?) {
        viewModel.isLoading.set(false)
        val activity = viewModel.activity
        // For a store error, "7" becomes code 7, and text that is not a number becomes
        // BillingResponseCode.ERROR. A null message from getErrorMessage clears purchaseError.
        when {
            error == null -> TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.restore_previous_purchases_succeeded, activity, object : TWXCallback {
                override fun callback() {
                    // Runs only from the alert's callback, not right after the restore completes.
                    TWXActivityKit.finishWithMessage(3, activity)
                }
            })
            error == TWXRestorePurchaseRepo.NO_PURCHASES_RESTORED -> TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.no_previous_purchases, activity, null)
            else -> viewModel.purchaseError.set(viewModel.getErrorMessage(error.toIntOrNull() ?: BillingClient.BillingResponseCode.ERROR))
        }
    }
}
