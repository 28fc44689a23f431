package com.allalin.articlelibrary.data.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchaseHistoryRecord
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback

/**
 * Hears the upload of the in-app history; then the subscription history follows on the same
 * connection (PurchaseHistoryListener), or the restore ends with an ERROR code.
 */
internal class PurchasesRestoreCallback(val repo: TWXRestorePurchaseRepo, val purchasesList: List<PurchaseHistoryRecord>) : TWXRetroCallback<Void>() {

    override fun onResponse(code: Int, body: Void?) {
        repo.mBillingClient!!.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, PurchaseHistoryListener(this))
    }

    override fun onFailure(t: Throwable?) {
        repo.mBillingClient?.endConnection()
        repo.callback.complete(BillingClient.BillingResponseCode.ERROR.toString())
    }
}
