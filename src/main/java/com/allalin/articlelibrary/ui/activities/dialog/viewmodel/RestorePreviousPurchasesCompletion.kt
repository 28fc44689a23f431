/*
 * Ends a restore started from the settings screen. It stops the loading indicator, then picks an
 * alert from the error string: null means success, the repository's no-purchases marker means
 * nothing was found, and anything else is treated as a store response code.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.BillingClient
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.ui.TWXAlerter

/**
 * The settings' restore ended: tells whether purchases were restored, none were found, or the
 * store's error.
 */
internal class RestorePreviousPurchasesCompletion(private val viewModel: TWXSettingsViewModel) : TWXCallbackCompletion {
    override fun complete(error: String?) {
        viewModel.isLoading.set(false)
        // A numeric error such as "7" is passed to getErrorMessage as code 7. Text that is not a
        // number becomes BillingResponseCode.ERROR. If getErrorMessage returns null, no alert is
        // shown.
        when (error) {
            null -> TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.restore_previous_purchases_succeeded, viewModel.activity, null)
            TWXRestorePurchaseRepo.NO_PURCHASES_RESTORED -> TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.no_previous_purchases, viewModel.activity, null)
            else -> viewModel.getErrorMessage(error.toIntOrNull() ?: BillingClient.BillingResponseCode.ERROR)?.let { TWXAlerter.showError(it, viewModel.activity) }
        }
    }
}
