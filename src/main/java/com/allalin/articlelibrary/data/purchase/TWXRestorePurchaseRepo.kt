/*
 * Restores in-app purchases. start() connects a billing client with this object as listener, a
 * successful setup queries INAPP history, and the list is posted to the backend through
 * PurchaseCalls with a PurchasesRestoreCallback that continues the flow. The fields are internal
 * so PurchasesRestoreCallback and PurchaseHistoryListener can reach the context, project, callback
 * and client. Failures complete with a billing response code as a string rather than null.
 */
package com.allalin.articlelibrary.data.purchase

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger

class TWXRestorePurchaseRepo(internal val callback: TWXCallbackCompletion, internal val project: TWXProject, internal val context: Context) : PurchasesUpdatedListener, BillingClientStateListener, PurchaseHistoryResponseListener {

    /**
     * Set in start(); besides the failure paths here, PurchaseHistoryListener also ends it through
     * its repo reference.
     */
    internal var mBillingClient: BillingClient? = null

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        TWXLogger.info("PURCHASES UPDATED")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            TWXLogger.info("Google In-app Billing is set up OK")
            mBillingClient!!.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this)
        } else {
            TWXLogger.paywallLog("Google In-app Billing setup failed (restore)", billingResult.responseCode)
            // Setup failure reports the actual response code, for example "3" for
            // BILLING_UNAVAILABLE, rather than the generic ERROR.
            callback.complete(billingResult.responseCode.toString())
            if (mBillingClient != null) {
                mBillingClient!!.endConnection()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // A disconnect completes with its response code, like a failed setup.
        callback.complete(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED.toString())
    }

    fun start() {
        TWXLogger.info("Start restoring purchases")
        try {
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
            mBillingClient!!.startConnection(this)
        } catch (e: Exception) {
            TWXLogger.error(e)
            callback.complete(BillingClient.BillingResponseCode.ERROR.toString())
        }

    }

    override fun onPurchaseHistoryResponse(billingResultPurchases: BillingResult, purchasesList: MutableList<PurchaseHistoryRecord>?) {
        if (billingResultPurchases.responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
            TWXLogger.info("Received the in-app purchase history from Google Play")
            // The same list goes to the backend and to the callback; PurchaseHistoryListener later
            // reads restoreCallback.purchasesList to test whether it was empty.
            PurchaseCalls.purchaseHistory(context, project, purchasesList, PurchasesRestoreCallback(this, purchasesList))
        } else {
            TWXLogger.info("Failed to receive the in-app purchase history from Google Play, error ${billingResultPurchases.responseCode}")
            if (mBillingClient != null) {
                mBillingClient!!.endConnection()
            }
            // Unlike setup failure, a failed history query reports the generic ERROR code, not the
            // response code it received.
            callback.complete(BillingClient.BillingResponseCode.ERROR.toString())
        }
    }

    companion object {
        /**
         * PurchaseHistoryListener completes with this value when neither history list has any
         * records.
         */
        const val NO_PURCHASES_RESTORED = "No previous purchases were restored"
    }
}
