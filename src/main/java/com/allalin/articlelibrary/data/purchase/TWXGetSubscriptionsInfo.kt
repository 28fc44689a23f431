/*
 * Reads the subscription purchase history from Google Play and hands it to a completion callback
 * as a JSON string. start() builds a billing client with this object as every listener and
 * connects. A successful setup queries SUBS history, and the reply is turned into an array of
 * objects. Every failure path, including setup errors, disconnects, exceptions and JSON errors,
 * completes with null, so callers see null for any error.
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
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.core.TWXLogger

import org.json.JSONArray
import org.json.JSONObject

class TWXGetSubscriptionsInfo(private val callback: TWXCallbackCompletion, private val context: Context) : PurchasesUpdatedListener, BillingClientStateListener, PurchaseHistoryResponseListener {

    /**
     * Created in start(); the setup callback dereferences it with !!, so start() must run first.
     */
    private var mBillingClient: BillingClient? = null

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        TWXLogger.info("PURCHASES UPDATED")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            TWXLogger.info("Google In-app Billing is set up OK")
            mBillingClient!!.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, this)
        } else {
            TWXLogger.paywallLog("Google In-app Billing setup failed (restore)", billingResult.responseCode)
            callback.complete(null)

            if (mBillingClient != null) {
                mBillingClient!!.endConnection()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // A dropped connection is reported the same way as a failed setup.
        callback.complete(null)
    }

    fun start() {
        TWXLogger.info("Start restoring purchases")
        try {
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
            mBillingClient!!.startConnection(this)
        } catch (e: Exception) {
            TWXLogger.error(e)
            callback.complete(null)
        }
    }

    override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchasesList: MutableList<PurchaseHistoryRecord>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
            TWXLogger.info("Received subscriptions history from Google Play")
            try {
                val purchases = JSONArray()
                for (purchase in purchasesList) {
                    // Only the first SKU of each record is used; a record with no SKUs throws, and
                    // the catch below then completes with null for the whole list.
                    val sku = purchase.skus[0]
                    TWXLogger.info("Register Purchase: $sku")

                    // A purchaseTime of 0 or less falls back to TWXDateKit's current Unix
                    // timestamp.
                    val time = if (purchase.purchaseTime > 0L) purchase.purchaseTime else TWXDateKit.getUnixTimestamp()
                    val json = JSONObject()
                    json.put("product_identifier", sku)
                    json.put("purchased_on", time)
                    // The record's raw JSON is kept as the receipt.
                    json.put("receipt", purchase.originalJson)
                    purchases.put(json)
                }
                // The array is indented by 4 spaces; for example, two records yield a two-element
                // array whose objects each have product_identifier, purchased_on and receipt keys.
                callback.complete(purchases.toString(4))
            } catch (e: Exception) {
                callback.complete(null)
            }
        } else {
            TWXLogger.info("Failed to receive the in-app purchase history from Google Play, error ${billingResult.responseCode}")
            // In this class, the connection is closed only here and on setup failure.
            if (mBillingClient != null) {
                mBillingClient!!.endConnection()
            }
            callback.complete(null)
        }
    }
}
