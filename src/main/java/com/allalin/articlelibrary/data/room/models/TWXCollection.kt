package com.allalin.articlelibrary.data.room.models

import android.content.Context
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import kotlinx.android.parcel.Parcelize

/**
 * A collection of the project: the root library, a collection a link opens, or one opened as
 * "detail" (openCollectionAs) that shows its items one by one.
 */
@Parcelize
@Entity(tableName = "collections")
data class TWXCollection(
    @PrimaryKey var id: String
    , var title: String?
    , var isOffline: Boolean
    , var isAtomic: Boolean
    , var isRoot: Boolean
    , var requiresEntitlements: Boolean
    , var isFree: Boolean?
    , var showProductPrice: Boolean?
    , var productIdentifier: String?
    , var purchaseTitle: String?
    , var purchaseInfo: String?
    , var openCollectionAs: String?
    , var collectionStyleId: String?
) : Parcelable {

    /**
     * Free, or bought in this app as the store's purchases were registered
     * (TWXPreferences.registerPurchase).
     */
    fun isPurchased(context: Context?): Boolean =
            isFree != false || (context != null && TWXPreferences.isPurchased(productIdentifier, context))
}
