package com.allalin.articlelibrary.data.purchase.models

/**
 * One row of the paywall. type: 0 subscription (a duration), 1 token (a collection or an item),
 * 3 / 4 a token / subscription that the store does not know. price is the store's, once checked.
 */
class TWXNewPurchaseOption private constructor(
    val title: String?,
    var productIdentifier: String,
    val collectionId: String?,
    val info: String?
) {
    var type = 0
    var price: String? = null
    var collectionOrContentItemID: String? = null

    companion object {
        // A purchase title replaces the collection's or item's own title.
        @JvmStatic
        fun optionWithCollection(title: String?, productIdentifier: String?, collectionId: String?, purchaseTitle: String?, purchaseInfo: String?) =
            TWXNewPurchaseOption(if (purchaseTitle.isNullOrEmpty()) title else purchaseTitle, productIdentifier ?: "", collectionId, purchaseInfo)

        @JvmStatic
        fun optionWithContentItem(title: String?, productIdentifier: String?, collectionId: String?, purchaseTitle: String?, purchaseInfo: String?) =
            optionWithCollection(title, productIdentifier, collectionId, purchaseTitle, purchaseInfo)

        @JvmStatic
        fun optionWithDuration(title: String?, productIdentifier: String?, collectionId: String?, summary: String?) =
            TWXNewPurchaseOption(title, productIdentifier ?: "", collectionId, summary)
    }
}
