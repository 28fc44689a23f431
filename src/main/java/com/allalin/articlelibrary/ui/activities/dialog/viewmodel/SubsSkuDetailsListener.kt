/*
 * Runs the middle step of the billing chain. It handles the in-app product details requested by
 * BillingSetupListener and raises hasPurchases on any sku match. It then always queries the same
 * sku list again as subscriptions and hands that reply to SkuDetailsMatchListener. Because the
 * second query is issued even after a failed or null first reply, the final listener still runs
 * and ends the connection.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.allalin.articlelibrary.kits.core.TWXLogger

internal class SubsSkuDetailsListener(val owner: BillingSetupListener) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, list: List<SkuDetails>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            TWXLogger.info("queryInventoryAsync result: %s", list.toString())
            val paywallSkus = owner.owner.skuList
            // With 3 configured skus and 2 returned details this makes 6 comparisons. set(true)
            // can run several times, which changes nothing after the first.
            for (paywallSku in paywallSkus)
                for (sku in list)
                    if (paywallSku == sku.sku) {
                        owner.owner.viewModel.hasPurchases.set(true)
                    }
        }

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(owner.owner.skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()

        // this is passed so the final listener can reach billingClient through owner.owner and the
        // sku list through owner.owner.owner.
        owner.billingClient.querySkuDetailsAsync(params, SkuDetailsMatchListener(this))
    }
}
