/*
 * Checks the paywall fragment with no billing store present: the store error is shown, and
 * purchase options are built from a collection, a content item and durations. Billing callbacks
 * are called directly on the fragment's view model, and the rows and the purchased state then
 * reflect them. Durations are stored in the database before a screen that needs them opens.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXPaywallFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TWXPaywallFragmentTest : TWXDialogTestBase() {

    /**
     * Yearly has no description (null); the last argument is the product identifier the options
     * report.
     */
    private val durations = listOf(TWXDuration("d1", "p1", "Monthly", "Every issue for a month", "com.example.month"),
            TWXDuration("d2", "p1", "Yearly", null, "com.example.year"))

    /**
     * Inserts on a separate thread and joins it, so the rows exist before the screen opens.
     */
    private fun storeDurations() = thread { durations.forEach { TWXDatabaseHelper.getDatabase(app)!!.durationDao().insert(it) } }.join()

    /**
     * Throws if the current fragment is not the paywall or its view model is null.
     */
    private fun TWXDialogActivity.paywall() = (fragment as TWXPaywallFragment).viewModel!!

    /**
     * Titles of a list's rows in display order; empty when the list has no children.
     */
    private fun TWXDialogActivity.rows(id: Int) = view<LinearLayout>(id).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.paywall_item_title).text.toString() }
    }

    @Test
    fun withoutAStoreTheCollectionsPaywallShowsTheErrorAndOnlyAPurchaseBuysIt() {
        storeDurations()
        val activity = start(4, "paywall", bundleOf("paywall_type" to 0))
        val error = activity.view<TextView>(R.id.paywall_error)
        waitFor("the store's answer") { error.visibility == View.VISIBLE }
        // The expected text is purchase_error with an empty argument, trimmed, so only its fixed
        // part must lead the shown message.
        assertTrue(error.text.startsWith(app.getString(R.string.purchase_error, "").trim()))
        assertEquals(emptyList<String>(), activity.rows(R.id.paywall_buy))
        assertFalse(collection.isPurchased(app))

        // What the store would answer: the options with prices, then a purchase of the collection.
        val model = activity.paywall()
        model.onBillingSucces(model.repository.getPurchaseOptionsForCollection(collection, durations), true)
        // productId equals the collection's own product identifier, com.example.issue1, so this
        // purchase buys the collection.
        val purchase = Purchase("""{"orderId":"GPA.1","packageName":"com.allalin.twixlreader","productId":"com.example.issue1",
            "purchaseTime":1,"purchaseState":0,"purchaseToken":"token-1","acknowledged":true}""", "signature")
        model.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, listOf(purchase))
        // Polled because the purchase is registered asynchronously.
        waitFor("the registered purchase") { collection.isPurchased(app) }
    }

    @Test
    fun theOptionsComeFromTheCollectionTheItemAndTheDurationsAndShowAsRows() {
        val repository = TWXPurchaseRepository()
        val forCollection = repository.getPurchaseOptionsForCollection(collection, durations)
        // The collection's own option comes first with type 1; each duration follows with type 0,
        // in list order.
        assertEquals(listOf("Issue 1" to 1, "Monthly" to 0, "Yearly" to 0), forCollection.map { it.title to it.type })
        assertEquals(listOf("com.example.issue1", "com.example.month", "com.example.year"), forCollection.map { it.productIdentifier })
        val item = TWXContentItem().apply { id = "i1"; title = "Story"; productIdentifier = "com.example.story"; collectionId = "c1"; purchaseTitle = "Buy the story" }
        assertEquals(listOf("Buy the story", "Monthly", "Yearly"), repository.getPurchaseOptionsForContentItem(collection, item, durations).map { it.title })
        // A paid item's option points at the item i1; once the item is free, its first option
        // points at collection c1 instead, and a free collection drops its own option altogether.
        assertEquals("i1", repository.getPurchaseOptionsForContentItem(collection, item, durations)[0].collectionOrContentItemID)
        item.isFree = true
        assertEquals("c1", repository.getPurchaseOptionsForContentItem(collection, item, durations)[0].collectionOrContentItemID)
        collection.isFree = true
        assertEquals(listOf("Monthly", "Yearly"), repository.getPurchaseOptionsForCollection(collection, durations).map { it.title })

        // The project's paywall: two subscriptions, both shown, and the restore button with them.
        val activity = start(4, "paywall", bundleOf("paywall_type" to 2))
        activity.paywall().onBillingSucces(repository.getPurchaseOptionsForProject(collection, durations), true)
        // Lets the posted UI updates run before the rows are read.
        idle()
        assertEquals(listOf("Monthly", "Yearly"), activity.rows(R.id.paywall_subscribe))
        assertEquals(View.VISIBLE, activity.view<View>(R.id.paywall_restore).visibility)

        // Buying needs the store, which is missing here.
        activity.view<LinearLayout>(R.id.paywall_subscribe).getChildAt(0).performClick()
        val error = activity.view<TextView>(R.id.paywall_error)
        waitFor("the store's answer") { error.visibility == View.VISIBLE }
        // The click reached the store call, which failed, so no purchase of the monthly product
        // was recorded.
        assertFalse(TWXPreferences.isPurchased("com.example.month", app))
    }
}
