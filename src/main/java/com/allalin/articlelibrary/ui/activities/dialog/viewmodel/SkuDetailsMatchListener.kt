/*
 * Runs the last step of the billing lookup chain. It receives the subscription details requested
 * by SubsSkuDetailsListener and sets hasPurchases when any returned sku equals one in the
 * configured sku list. It then ends the billing connection, whatever the response was.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.allalin.articlelibrary.kits.core.TWXLogger

internal class SkuDetailsMatchListener(private val owner: SubsSkuDetailsListener) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, list: List<SkuDetails>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            TWXLogger.info("queryInventoryAsync result: %s", list.toString())
            // owner.owner.owner walks back from SubsSkuDetailsListener through
            // BillingSetupListener to the ShouldShowPurchasesRoomCallback that holds the sku list.
            val paywallSkus = owner.owner.owner.skuList
            for (paywallSku in paywallSkus)
                for (sku in list)
                    if (paywallSku == sku.sku) {
                        // Only ever sets true, so a match found by the earlier in-app step stays
                        // set even when this query fails or returns null.
                        owner.owner.owner.viewModel.hasPurchases.set(true)
                    }
        }

        // stop the connection again
        owner.owner.billingClient.endConnection()
    }
}
