/*
 * Runs the first step of a chained billing lookup once the billing client finishes connecting. On
 * success it asks for in-app product details for the owner's sku list and passes the reply to
 * SubsSkuDetailsListener. That listener then queries subscriptions and hands them to
 * SkuDetailsMatchListener, which ends the connection. On a failed setup the connection is ended
 * here instead.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.allalin.articlelibrary.kits.core.TWXLogger

internal class BillingSetupListener(val owner: ShouldShowPurchasesRoomCallback, val billingClient: BillingClient) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready.
            TWXLogger.info("Google In-app Billing is set up OK")

            val queryProductDetailsParams =
                SkuDetailsParams.newBuilder()
                    .setSkusList(owner.skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build()

            // Passing this lets the later listeners reach skuList, viewModel and billingClient by
            // walking owner references back through the chain.
            billingClient.querySkuDetailsAsync(queryProductDetailsParams, SubsSkuDetailsListener(this))
        } else {
            TWXLogger.paywallLog("Google In-app Billing setup failed (settings): ", responseCode)
            billingClient.endConnection()
        }
    }

    /**
     * Left empty, so a dropped connection is not retried and hasPurchases keeps whatever value it
     * already had.
     */
    override fun onBillingServiceDisconnected() {
    }
}
