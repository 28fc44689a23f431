package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption

/**
 * A paywall row was tapped: buys its product in the store (the answer reaches the view model).
 */
internal class PurchaseOptionsClickedCallback(private val viewModel: TWXPaywallViewModel) : TWXCallbackWithResult<TWXNewPurchaseOption> {
    override fun callback(result: TWXNewPurchaseOption) {
        viewModel.purchaseError.set(null)
        viewModel.repository.buyItem(viewModel.activity, viewModel, result)
    }
}
