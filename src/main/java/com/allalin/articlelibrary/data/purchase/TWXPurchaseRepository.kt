/*
 * Wraps Google Play Billing so the app can buy products, load their store prices and acknowledge
 * purchases, and also builds the lists of purchase options shown for a project, collection or
 * content item. Each billing method creates its own BillingClient, runs its queries from
 * onBillingSetupFinished, and usually ends the connection once it has reported a result or an
 * error. checkItemsInStore splits the options by type, queries subscription details first and
 * in-app details second, then hands both lists to checkItemsinStore, which sets prices and removes
 * or re-types options the store does not return. The getPurchaseOptionsFor methods work offline:
 * they list subscriptions per duration and may put one in-app option at the front. itemWasBought
 * acknowledges purchases on a new connection and, without waiting for that, starts one database
 * task per purchased item.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger

class TWXPurchaseRepository : TWXIPurchaseRepository {

    companion object {
        /**
         * When isDebug is true, this identifier replaces the productIdentifier of every option
         * that the getPurchaseOptionsFor methods build.
         */
        private const val TEST_IDENTIFIER_FOR_PURCHASED = "android.test.purchased"
    }

    /**
     * Starts false and is only read in the shown code, so the identifier swap happens only if
     * something inside this class sets it.
     */
    private var isDebug = false

    /**
     * Every caller builds a fresh client with its own listener, so purchase updates reach only the
     * listener of the client that launched the flow. The caller owns the returned client and has
     * to call endConnection on it.
     */
    private fun getBillingClient(context: Context, updatedListener: PurchasesUpdatedListener): BillingClient {
        return  BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(updatedListener).build()
    }

    //BUY ITEM
    override fun buyItem(activity : Activity, callback: TWXIPurchaseRepository.PurchaseCallback, option: TWXNewPurchaseOption) {
        // The result of launchBillingFlow reaches the caller only through this listener, which
        // passes the integer response code and the purchase list, possibly null, to callback.
        val clientListenerBuy = PurchasesUpdatedListener { responseCode, purchase ->
            callback.onPurchasesUpdated(responseCode.responseCode, purchase)
        }

        val billingClient = getBillingClient(activity, clientListenerBuy)

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingServiceDisconnected() {
                TWXLogger.info("Google In-app Billing is disconnected")
                // A disconnect is reported with the fixed code 6 instead of a code from a
                // BillingResult, and the connection is not ended here.
                callback.onBillingError(6)
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Setup counts as successful on OK and also on ITEM_ALREADY_OWNED. Any other code
                // goes to the else branch.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                    // type 1 is a token (in-app), type 0 a subscription
                    val skuIDType = if (option.type == 1) { BillingClient.SkuType.INAPP } else if (option.type == 0) { BillingClient.SkuType.SUBS } else {
                        // A type other than 0 or 1, such as a re-typed 3 or 4, returns here. No
                        // flow is launched and no callback is called.
                        return
                    }

                    // The query asks for exactly one SKU, the option's productIdentifier, using
                    // the store type chosen above.
                    val skuList = ArrayList<String>()
                    skuList.add(option.productIdentifier)
                    val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuIDType).build()
                    billingClient.querySkuDetailsAsync(params, SkuDetailsResponseListener { responseCode, skuDetailsList ->
                        if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                            // A null list with an OK code throws at the !!. An empty list, or any
                            // code other than OK, returns without telling the callback.
                            if (!skuDetailsList!!.isEmpty()) {

                                val skuDetails = skuDetailsList!![0]
                                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                                // The return value is not checked here. Success or cancellation
                                // arrives later through clientListenerBuy.
                                billingClient.launchBillingFlow(activity, flowParams)
                            }
                        }
                    })

                } else {
                    // On a failed setup the caller gets the raw response code and this client's
                    // connection is closed.
                    callback.onBillingError(billingResult.responseCode)
                    billingClient.endConnection()
                    return
                }
            }
        })
    }


    //CHECK ALL ITEMS IN STORE
    override fun checkItemsInStore(context: Context, billingCallback: TWXIPurchaseRepository.PurchaseCallback, options: ArrayList<TWXNewPurchaseOption>, deleteWhenNotFound: Boolean, displayRestoreButton: Boolean) {

        // This client never launches a purchase flow, so its purchase listener does nothing.
        val billingClient = getBillingClient(context, PurchasesUpdatedListener { _, _ -> })

        // These vars are captured and set inside the nested query listeners, so the final
        // checkItemsinStore call can see the result of both queries.
        var skuDetailsSubs: List<SkuDetails>? = null
        var skuDetailsInApp: List<SkuDetails>? = null

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingServiceDisconnected() {
                billingCallback.onBillingError(6)
                billingClient.endConnection()
            }

            // The setup result is not checked. The queries run anyway, and failures show up only
            // through their own response codes.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val subSkuList = ArrayList<String>()
                val itemSkuList = ArrayList<String>()
                // Options of any type other than 0 or 1 (for example 3 or 4) go into neither list.
                // Later they count as not found: they are removed if deleteWhenNotFound is set and
                // otherwise keep their type.
                for (option in options) {
                    if (option.type == 0) { //Recurring - Subscription
                        subSkuList.add(option.productIdentifier)
                    } else if (option.type == 1) { //Token - Inapp
                        itemSkuList.add(option.productIdentifier)
                    }
                }

                // Example: options [subscription A, token B] give subSkuList [A] and itemSkuList
                // [B]. The in-app query starts only inside the subscription listener, so
                // checkItemsinStore runs once, after both lists are known.
                if (subSkuList.size > 0 && itemSkuList.size > 0) {
                    //Check all
                    val paramsSubs = SkuDetailsParams.newBuilder().setSkusList(subSkuList).setType(BillingClient.SkuType.SUBS).build()
                    billingClient.querySkuDetailsAsync(paramsSubs, SkuDetailsResponseListener { responseCodeSubs, skuDetailsListSubs ->
                        if (responseCodeSubs.responseCode != BillingClient.BillingResponseCode.OK && responseCodeSubs.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            billingCallback.onBillingError(responseCodeSubs.responseCode)
                            billingClient.endConnection()
                            // A failed subscription query skips the in-app query and the success
                            // callback, so the caller receives only onBillingError.
                            return@SkuDetailsResponseListener
                        } else {
                            skuDetailsSubs = skuDetailsListSubs
                        }

                        val paramsItem = SkuDetailsParams.newBuilder().setSkusList(itemSkuList).setType(BillingClient.SkuType.INAPP).build()
                        billingClient.querySkuDetailsAsync(paramsItem, SkuDetailsResponseListener { responseCodeItem, skuDetailsListItem ->
                            if (responseCodeItem.responseCode != BillingClient.BillingResponseCode.OK && responseCodeItem.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                billingCallback.onBillingError(responseCodeItem.responseCode)
                                billingClient.endConnection()
                                return@SkuDetailsResponseListener
                            } else {
                                skuDetailsInApp = skuDetailsListItem
                            }
                            checkItemsinStore(billingClient, billingCallback, options, skuDetailsSubs, skuDetailsInApp, deleteWhenNotFound, displayRestoreButton)
                        })
                    })
                } else if (subSkuList.size > 0) {
                    //Check only subscription
                    val paramsSubs = SkuDetailsParams.newBuilder().setSkusList(subSkuList).setType(BillingClient.SkuType.SUBS).build()
                    billingClient.querySkuDetailsAsync(paramsSubs, SkuDetailsResponseListener { responseCodeSubs, skuDetailsListSubs ->
                        if (responseCodeSubs.responseCode != BillingClient.BillingResponseCode.OK && responseCodeSubs.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            billingCallback.onBillingError(responseCodeSubs.responseCode)
                            billingClient.endConnection()
                            return@SkuDetailsResponseListener
                        } else {
                            skuDetailsSubs = skuDetailsListSubs
                        }
                        // This branch has no type 1 options, so skuDetailsInApp stays null and
                        // only subscriptions are priced.
                        checkItemsinStore(billingClient, billingCallback, options, skuDetailsSubs, skuDetailsInApp, deleteWhenNotFound, displayRestoreButton)
                    })
                } else if (itemSkuList.size > 0) {
                    //Check only inapp
                    val paramsItem = SkuDetailsParams.newBuilder().setSkusList(itemSkuList).setType(BillingClient.SkuType.INAPP).build()
                    billingClient.querySkuDetailsAsync(paramsItem, SkuDetailsResponseListener { responseCodeItem, skuDetailsListItem ->
                        if (responseCodeItem.responseCode != BillingClient.BillingResponseCode.OK && responseCodeItem.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            billingCallback.onBillingError(responseCodeItem.responseCode)
                            billingClient.endConnection()
                            return@SkuDetailsResponseListener
                        } else {
                            skuDetailsInApp = skuDetailsListItem
                        }
                        // skuDetailsSubs is still null here, which makes checkItemsinStore skip
                        // the subscription matching.
                        checkItemsinStore(billingClient, billingCallback, options, skuDetailsSubs, skuDetailsInApp, deleteWhenNotFound, displayRestoreButton)
                    })
                } else {
                    // This runs when no option has type 0 or 1, including an empty options list.
                    // It reports the fixed code 4 and closes the connection.
                    billingCallback.onBillingError(4)
                    billingClient.endConnection()
                }
            }
        })
    }


    //CHECK ALL ITEMS IN STORE
    internal fun checkItemsinStore(client: BillingClient, billingCallback: TWXIPurchaseRepository.PurchaseCallback, options: ArrayList<TWXNewPurchaseOption>, skuDetailsSubs: List<SkuDetails>?, skuDetailsInApp: List<SkuDetails>?, deleteWhenNotFound: Boolean, displayRestoreButton: Boolean) {
        // Sets each option's price from the matching store details, handles options with no match,
        // then closes the client and reports the same list instance it was given, changed in
        // place. An empty list goes straight to endConnection and onBillingSucces.
        if (options.size > 0) {
            // The loop walks backwards so removeAt(i) only shifts entries already visited.
            // Example: with [X, Y, Z], removing Z at i=2 leaves Y at index 1 for the next pass.
            for (i in options.size - 1 downTo 0) {

                val option = options[i]

                var found = false
                val sku = option.productIdentifier
                // Options match on productIdentifier == details.sku, and only options of the same
                // type are checked against each list. If several details share a SKU, the last
                // one's price wins.
                if (skuDetailsSubs != null && option.type == 0) {
                    for (details in skuDetailsSubs) {
                        if (sku == details.sku) {
                            TWXLogger.info("Found details for: %s", sku)
                            option.price = details.price
                            found = true
                        }
                    }
                }

                if (skuDetailsInApp != null && option.type == 1) {
                    for (details in skuDetailsInApp) {
                        if (sku == details.sku) {
                            TWXLogger.info("Found details for: %s", sku)
                            option.price = details.price
                            found = true
                        }
                    }
                }


                // An option is not found when its list is null, its type is neither 0 nor 1, or no
                // details carry its SKU.
                if (!found) {

                    if (deleteWhenNotFound) {
                        // This removes the option from the caller's own list, so the options
                        // passed to onBillingSucces no longer contain it.
                        options.removeAt(i)
                    } else {
                        // Mark options missing from the store as deleted token (3) or deleted subscription (4)
                        if (option.type == 1) {
                            option.type = 3
                        } else if (option.type == 0) {
                            option.type = 4
                        }
                    }
                }
            }
        }
        // The connection is closed before success is reported, so the callback must not reuse this
        // client.
        client.endConnection()
        billingCallback.onBillingSucces(options, displayRestoreButton)
    }

    // GET PRICES
    fun getPrices(activity: Activity, productIdentifiers: List<String>?, callback: TWXCallbackWithResult<List<SkuDetails>?>) {

        // Looks up in-app SKU details only, and passes the list, possibly null, to the callback
        // without checking the response code.
        val getPricesClientListener = PurchasesUpdatedListener { _, _ -> }

        val client = getBillingClient(activity, getPricesClientListener)
        client.startConnection(object : BillingClientStateListener {

            override fun onBillingServiceDisconnected() {
                TWXLogger.info("Google In-app Billing is disconnected")
                // A disconnect is reported as a null result, the same value a failed query can
                // return.
                callback.callback(null)
                client.endConnection()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A null productIdentifiers throws at the !! inside the setup callback. The setup
                // result is not checked before querying.
                val params = SkuDetailsParams.newBuilder().setSkusList(productIdentifiers!!).setType(BillingClient.SkuType.INAPP).build()
                client.querySkuDetailsAsync(params, SkuDetailsResponseListener { result, skuDetailsList -> callback.callback(skuDetailsList)
                    client.endConnection()
                })
            }
        })
    }



    /**
     * The duration subscriptions come first. Unless the collection is free, one in-app option for
     * the whole collection is inserted at index 0. Example: two durations and a paid collection
     * give [collection, duration1, duration2]. A null isFree throws at the !!.
     */
    override fun getPurchaseOptionsForCollection(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList(getPurchaseOptionsForProject(collection, durations))

        if (!collection.isFree!!) {
            val newOption = TWXNewPurchaseOption.optionWithCollection(collection.title, collection.productIdentifier, collection.id, collection.purchaseTitle, collection.purchaseInfo)
            newOption.type = 1
            if (isDebug) {
                newOption.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }
            // For a collection option, collectionOrContentItemID is the collection's own id.
            newOption.collectionOrContentItemID = collection.id
            options.add(0, newOption)
        }

        return options
    }

    /**
     * A paid item is offered on its own, with no collection option. A free item in a paid
     * collection gets the collection option. If both are free, only duration subscriptions remain.
     * collection.isFree is dereferenced only when the item is free.
     */
    override fun getPurchaseOptionsForContentItem(collection: TWXCollection, item: TWXContentItem, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList(getPurchaseOptionsForProject(collection, durations))

        if (!item.isFree) {

            // The item's collectionId is passed to the factory, while collectionOrContentItemID
            // below gets the item's own id.
            val newOption2 = TWXNewPurchaseOption.optionWithContentItem(item.title, item.productIdentifier, item.collectionId, item.purchaseTitle, item.purchaseInfo)
            newOption2.type = 1

            newOption2.collectionOrContentItemID = item.id

            if (isDebug) {
                newOption2.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }

            options.add(0, newOption2)
        } else if (!collection.isFree!!) {
            val newOption = TWXNewPurchaseOption.optionWithCollection(collection.title, collection.productIdentifier, collection.id, collection.purchaseTitle, collection.purchaseInfo)
            newOption.type = 1

            if (isDebug) {
                newOption.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }

            newOption.collectionOrContentItemID = collection.id
            options.add(0, newOption)
        }

        return options
    }

    /**
     * Builds one subscription option (type 0) per duration, in input order, each tied to
     * collection.id. An empty durations list gives an empty list.
     */
    override fun getPurchaseOptionsForProject(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList<TWXNewPurchaseOption>()

        if (!durations.isEmpty()) {
            for (duration in durations) {
                val newOption = TWXNewPurchaseOption.optionWithDuration(duration.title, duration.productIdentifier, collection.id, duration.summary)
                newOption.type = 0
                options.add(newOption)

                // The identifier is changed after the option is added. The list holds the same
                // object, so the added entry changes too.
                if (isDebug) {
                    newOption.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
                }
            }
        }

        return options
    }



    /**
     * Two independent paths run here. Acknowledgement starts once the new connection is set up,
     * while the database loop below runs at once on the calling thread, so the database tasks do
     * not wait for acknowledgement.
     */
    override fun itemWasBought(activity: Activity, purchases: List<Purchase?>?, options: List<TWXNewPurchaseOption>, project: TWXProject) {


        val activityContext = activity as Context


        //____________________________________
        // ACKNOWLEDG PURCHASES
        //____________________________________
        val billingClient = getBillingClient(activityContext, PurchasesUpdatedListener { _, _ -> })
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                billingClient.endConnection()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A null purchases list, or a null entry, throws at the !! inside this callback.
                // The setup result is not checked.
                for (purchase in purchases!!) {
                    // Only purchases in state PURCHASED that are not yet acknowledged get
                    // acknowledged. Pending purchases and already acknowledged ones are skipped.
                    if (purchase!!.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        // The acknowledgement result is ignored. The listener has an empty body.
                        val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { }
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
                    }
                }
                // endConnection is called right after the acknowledge requests are issued, not
                // from their listeners.
                billingClient.endConnection()
            }
        })

        for (purchase in purchases!!) {
            // Purchases in any state other than PURCHASED are skipped, so pending purchases start
            // no database task.
            if (purchase!!.purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue
            }
            // Only the first SKU of each purchase is used, even if the purchase lists more.
            val sku = purchase.skus[0]

            // One database task is started per purchased purchase, and it gets the same options
            // list and project for each one.
            TWXDatabaseHelper.executeTask(activityContext, ItemWasBoughtRoomCallback(sku, options, purchase, activity, project))

        }
    }


}
