/*
 * Reports in-app purchases to the distribution platform for one project. Each method turns its
 * billing records into a JSON array with one object per record. It records each product in
 * TWXPreferences before anything is sent. It then posts the array through the project's
 * distribution API, with the project id passed twice. Errors thrown while building or sending go
 * to the callback's onFailure, and server results come back through TWXCallback.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.allalin.articlelibrary.data.retrofit.TWXDistributionPlatformApi
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Purchase calls.
 */
object PurchaseCalls : TWXRetrofitBase() {

    @JvmStatic
    fun purchase(context: Context?, project: TWXProject, purchases: List<Purchase>, callback: TWXRetroCallback<Void>) {
        try {
            val jArray = JSONArray()
            for (purchase in purchases) {
                // Only the first SKU of each purchase is reported. An empty SKU list throws here
                // and ends in onFailure, but products from earlier records stay registered.
                val productId = purchase.skus[0]
                TWXLogger.info("Register Purchase: $productId")

                // A purchase time of zero or less is replaced by the current time from TWXDateKit.
                val purchaseTime: Long = if (purchase.purchaseTime > 0) purchase.purchaseTime else TWXDateKit.getUnixTimestamp()
                // A null context throws here and is caught below, so the request is never sent.
                TWXPreferences.registerPurchase(productId, context!!)

                val j = JSONObject()
                j.put("product_identifier", productId)
                j.put("purchased_on", purchaseTime)
                j.put("receipt", purchase.originalJson)
                j.put("auto_renewal", purchase.isAutoRenewing)
                jArray.put(j)
            }

            val api: TWXDistributionPlatformApi = getDistributionApi(context, project.id, true)!!
            val baseMap = getBaseValues(context)
            // The array is sent indented by four spaces. An empty purchase list still sends an
            // empty array. If the API returns no call, the callback is never invoked.
            api.purchase(baseMap, jArray.toString(4), project.id, project.id)?.enqueue(TWXCallback(callback))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    @JvmStatic
    fun purchaseHistory(context: Context?, project: TWXProject, purchases: List<PurchaseHistoryRecord>, callback: TWXRetroCallback<Void>) {
        try {
            val jArray = JSONArray()
            for (purchase in purchases) {
                val productId = purchase.skus[0]
                TWXLogger.info("Register Purchase: $productId")

                // History records are handled like purchases, but their objects carry no
                // auto_renewal field.
                val purchaseTime: Long = if (purchase.purchaseTime > 0) purchase.purchaseTime else TWXDateKit.getUnixTimestamp()
                TWXPreferences.registerPurchase(productId, context!!)

                val j = JSONObject()
                j.put("product_identifier", productId)
                j.put("purchased_on", purchaseTime)
                j.put("receipt", purchase.originalJson)
                jArray.put(j)
            }

            val api: TWXDistributionPlatformApi = getDistributionApi(context, project.id, true)!!
            val baseMap = getBaseValues(context)
            api.purchase(baseMap, jArray.toString(4), project.id, project.id)?.enqueue(TWXCallback(callback))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
