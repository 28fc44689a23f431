/*
 * Handles a second purchase-history reply from Google Play for a restore already under way,
 * reaching the repo's context, project, completion callback and billing client through
 * PurchasesRestoreCallback. An OK reply either reports that nothing was restored or posts the list
 * to the backend and completes from the server's answer; any other reply completes with the
 * billing ERROR code.
 */
package com.allalin.articlelibrary.data.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.kits.core.TWXLogger

internal class PurchaseHistoryListener(private val restoreCallback: PurchasesRestoreCallback) : PurchaseHistoryResponseListener {

    override fun onPurchaseHistoryResponse(billingResultSubs: BillingResult, list: MutableList<PurchaseHistoryRecord>?) {
        if (billingResultSubs.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            TWXLogger.info("Received the purchase history from Google Play")

            // Both the list held by the callback and this one are empty, so nothing is sent, and
            // returning here also skips the endConnection below.
            if (restoreCallback.purchasesList.isEmpty() && list.size == 0) {
                restoreCallback.repo.callback.complete(TWXRestorePurchaseRepo.Companion.NO_PURCHASES_RESTORED)
                return
            }

            PurchaseCalls.purchaseHistory(restoreCallback.repo.context, restoreCallback.repo.project, list, object : TWXRetroCallback<Void>() {
                override fun onFailure(t: Throwable) {
                    restoreCallback.repo.callback.complete(BillingClient.BillingResponseCode.ERROR.toString())
                    super.onFailure(t)
                }

                override fun onResponse(code: Int, objectT: Void?) {
                    // Here a null completion value means the restore succeeded.
                    restoreCallback.repo.callback.complete(null)
                    super.onResponse(code, objectT)
                }
            })
        } else {
            TWXLogger.paywallLog("Failed to receive the purchase history from Google Play", billingResultSubs.responseCode)
            restoreCallback.repo.callback.complete(BillingClient.BillingResponseCode.ERROR.toString())
        }
        // This runs right after the backend call is queued, so the connection closes without
        // waiting for the server's reply.
        if (restoreCallback.repo.mBillingClient != null) {
            restoreCallback.repo.mBillingClient!!.endConnection()
        }
    }
}
