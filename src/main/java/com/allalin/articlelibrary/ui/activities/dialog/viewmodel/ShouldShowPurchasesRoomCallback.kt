package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Collects the products the project sells (its durations and the collections that are not free),
 * then asks the store whether it knows any of them (BillingSetupListener), which sets
 * hasPurchases.
 */
internal class ShouldShowPurchasesRoomCallback(val viewModel: TWXSettingsViewModel, private val listener: PurchasesUpdatedListener) : RoomCallback<List<String>> {

    val skuList = ArrayList<String>()

    override fun executeQuery(database: TWXDatabase): List<String> {
        val durations = database.durationDao().getByProjectId(viewModel.project.get()!!.id).mapNotNull { it.productIdentifier }
        val collections = database.collectionsDao().getAll().filter { it.isFree == false }.mapNotNull { it.productIdentifier }
        return (durations + collections).filter { it.isNotEmpty() }.distinct()
    }

    override fun onResult(result: List<String>?) {
        if (result.isNullOrEmpty()) return
        skuList.addAll(result)
        val billingClient = BillingClient.newBuilder(viewModel.activity).enablePendingPurchases().setListener(listener).build()
        billingClient.startConnection(BillingSetupListener(this, billingClient))
    }
}
