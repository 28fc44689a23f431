/*
 * Handles a completed store purchase. executeQuery finds the bought option in the given list, and
 * onResult logs it, sends the purchase to the platform and closes the activity with message 3 on
 * success or shows the error and keeps it open on failure.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter

/**
 * A bought product: registered on the device and sent to the platform (PurchaseCalls.purchase);
 * then the paywall closes with message 3.
 */
internal class ItemWasBoughtRoomCallback(private val sku: String, private val options: List<TWXNewPurchaseOption>, private val purchase: Purchase,
                                         private val activity: Activity, private val project: TWXProject) : RoomCallback<TWXNewPurchaseOption> {

    /**
     * Searches only the in-memory options; the database is not queried, and an unknown sku gives
     * null.
     */
    override fun executeQuery(database: TWXDatabase): TWXNewPurchaseOption? = options.firstOrNull { it.productIdentifier == sku }

    override fun onResult(result: TWXNewPurchaseOption?) {
        // A null result still logs, with an empty title.
        TWXLogger.info("Bought %s (%s)", sku, result?.title ?: "")
        // Sends only this one purchase.
        PurchaseCalls.purchase(activity, project, listOf(purchase), object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) {
                // The response code is not checked; any successful response closes the paywall.
                TWXActivityKit.finishWithMessage(3, activity)
            }

            override fun onFailure(t: Throwable?) {
                TWXAlerter.showError(t?.message, activity)
            }
        })
    }
}
