package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * The purchase options a paywall offers, their lookup in the store, buying and registering them.
 */
interface TWXIPurchaseRepository {

    /**
     * Hears how the store answered: a purchase flow's result, a failed setup or lookup (a
     * BillingResponseCode), or the options with the store's prices.
     */
    interface PurchaseCallback {
        fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
        fun onBillingError(responseCode: Int)
        fun onBillingSucces(options: ArrayList<TWXNewPurchaseOption>, displayRestoreButton: Boolean)
    }

    fun buyItem(activity: Activity, callback: PurchaseCallback, option: TWXNewPurchaseOption)

    fun checkItemsInStore(context: Context, billingCallback: PurchaseCallback, options: ArrayList<TWXNewPurchaseOption>, deleteWhenNotFound: Boolean, displayRestoreButton: Boolean)

    fun getPurchaseOptionsForCollection(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    fun getPurchaseOptionsForContentItem(collection: TWXCollection, item: TWXContentItem, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    fun getPurchaseOptionsForProject(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    fun itemWasBought(activity: Activity, purchases: List<Purchase?>?, options: List<TWXNewPurchaseOption>, project: TWXProject)
}
