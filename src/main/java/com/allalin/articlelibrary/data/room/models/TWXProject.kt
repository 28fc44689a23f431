/*
 * A project's settings are stored as a row of the Room "projects" table, keyed by id, and passed
 * between Android components as a Parcelable. writeToParcel writes the constructor fields one by
 * one in declaration order, and Creator.createFromParcel reads them back in the same order to call
 * the primary constructor, so the two lists must always change together. The id-only constructor
 * builds a bare project for callers. A separate in-memory advanced filter log is neither stored
 * nor parcelled, and saveAdvancedFilterLog writes it to a cache file.
 */
package com.allalin.articlelibrary.data.room.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.util.Date

@Entity(tableName = "projects")
data class TWXProject(@PrimaryKey var id: String,
                      var titleFontId: String?,
                      var isFavourite: Boolean,
                      var lastVisit: Date? = null,
                      var lastRecievedUri: String?,
                      var name: String?,
                      var mode: String?,
                      var jsonEtag: String?,
                      var resourceEtag: String?,
                      var title: String?,
                      var subscriptionType: String?,
                      var summary: String?,
                      var logoUrl: String?,
                      var navBarForegroundColor: String?,
                      var navBarBackgroundColor: String?,
                      var navBarTintColor: String?,
                      var appTintColor: String?,
                      var supportEmail: String?,
                      var promptForAppStoreRating: Boolean,
                      var allowSocialSharing: Boolean,
                      var googleAnalyticsKey: String?,
                      var nextFullReload: Date?,
                      var supportedOrientations: String?,
                      var entitlementsUrl: String?,
                      var entitlementsUrlStyle: String?,
                      var entitlementsAutoLogout: Boolean,
                      var entitlementsLoginTitle: String?,
                      var entitlementsLogoutTitle: String?,
                      var entitlementToken: String?,
                      var titleFontSize: Float,
                      var offlineMode: Boolean,
                      var privacyPolicyButtonTitle: String?,
                      var privacyPolicyUrl: String?,
                      var keepAllDataOffline: Boolean,
                      var entitlementsLoginDescription: String?,
                      var entitlementsLogoutDescription: String?,
                      var searchCellStyleId: String?,
                      var searchCollectionStyleId: String?,
                      var downloadsCellStyleId: String?,
                      var downloadsCollectionStyleId: String?,
                      var libraryCellStyleId: String?,
                      var libraryCollectionStyleId: String?,
                      var useHamburgerMenu: Boolean = false,
                      var hamburgerMenuWidth: Float,
                      var hamburgerMenuHeight: Float,
                      var owner: String?,
                      var showUnpublished: Boolean) : Parcelable {

    // Room ignores this constructor and uses the primary one, which gets every column. All fields
    // other than id are set to null, false or 0.0f, including lastVisit and useHamburgerMenu,
    // which would otherwise take their defaults.
    @Ignore
    constructor(id: String) : this(id, null, false, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, false, false, null, null, null, null, null, false, null, null, null, 0.0f,
            false, null, null, false, null, null, null, null, null, null, null, null, false, 0.0f, 0.0f, null, false)

    // This is not a column and writeToParcel never writes it, so its value is lost when a project
    // is reloaded from Room or rebuilt from a parcel.
    @Ignore
    private var advancedFilterLog: String? = null

    // This is an overload, not an override of Any.equals, so == and collections still use the
    // data-class equality over all constructor properties. This overload compares only id,
    // isFavourite and title: two projects with the same id, favourite flag and title but different
    // names match here, yet == returns false.
    fun equals(project: TWXProject): Boolean {
        return if (this.id == project.id && (this.isFavourite == project.isFavourite) && this.title == project.title) {
            true
        } else false;
    }

    // Booleans are written as 1 or 0 ints and dates as serializables, so a null Date survives the
    // round trip. Any field added, removed or reordered here must change the same way in
    // Creator.createFromParcel, or later reads get shifted values.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.titleFontId)
        parcel.writeInt(if (this.isFavourite) 1 else 0)
        parcel.writeSerializable(this.lastVisit)
        parcel.writeString(this.lastRecievedUri)
        parcel.writeString(this.name)
        parcel.writeString(this.mode)
        parcel.writeString(this.jsonEtag)
        parcel.writeString(this.resourceEtag)
        parcel.writeString(this.title)
        parcel.writeString(this.subscriptionType)
        parcel.writeString(this.summary)
        parcel.writeString(this.logoUrl)
        parcel.writeString(this.navBarForegroundColor)
        parcel.writeString(this.navBarBackgroundColor)
        parcel.writeString(this.navBarTintColor)
        parcel.writeString(this.appTintColor)
        parcel.writeString(this.supportEmail)
        parcel.writeInt(if (this.promptForAppStoreRating) 1 else 0)
        parcel.writeInt(if (this.allowSocialSharing) 1 else 0)
        parcel.writeString(this.googleAnalyticsKey)
        parcel.writeSerializable(this.nextFullReload)
        parcel.writeString(this.supportedOrientations)
        parcel.writeString(this.entitlementsUrl)
        parcel.writeString(this.entitlementsUrlStyle)
        parcel.writeInt(if (this.entitlementsAutoLogout) 1 else 0)
        parcel.writeString(this.entitlementsLoginTitle)
        parcel.writeString(this.entitlementsLogoutTitle)
        // A null token stays null after unparcelling.
        parcel.writeString(this.entitlementToken)
        // Floats take their own fixed-size slot, so a read must use readFloat at exactly this
        // position.
        parcel.writeFloat(this.titleFontSize)
        parcel.writeInt(if (this.offlineMode) 1 else 0)
        parcel.writeString(this.privacyPolicyButtonTitle)
        parcel.writeString(this.privacyPolicyUrl)
        parcel.writeInt(if (this.keepAllDataOffline) 1 else 0)
        parcel.writeString(this.entitlementsLoginDescription)
        parcel.writeString(this.entitlementsLogoutDescription)

        // The six style ids follow in the order search, downloads, library, cell before
        // collection, and the reader expects them in that order.
        parcel.writeString(this.searchCellStyleId)
        parcel.writeString(this.searchCollectionStyleId)
        parcel.writeString(this.downloadsCellStyleId)
        parcel.writeString(this.downloadsCollectionStyleId)
        parcel.writeString(this.libraryCellStyleId)
        parcel.writeString(this.libraryCollectionStyleId)

        // The hamburger flag and its two dimensions are read back as one int and two floats in
        // this order.
        parcel.writeInt(if (this.useHamburgerMenu) 1 else 0)
        parcel.writeFloat(this.hamburgerMenuWidth)
        parcel.writeFloat(this.hamburgerMenuHeight)

        parcel.writeString(this.owner)
        parcel.writeInt(if (this.showUnpublished) 1 else 0)
    }

    // Zero means the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // The file name does not depend on id, so every project resolves to the same log path. A null
    // context fails here with a NullPointerException, even though the parameter is nullable.
    fun getAdvancedFilterLogPath(context: Context?): String {
        return TWXFileKit.cachesPath("advanced_filter_log.html", context!!)
    }

    // This only checks that the file exists. It does not read it or check that it has content.
    fun hasAdvancedFilterLog(context: Context?): Boolean {
        val logPath = getAdvancedFilterLogPath(context)
        return TWXFileKit.fileExists(logPath)
    }

    // TextUtils.isEmpty treats null and "" alike, so either value counts as having no token.
    fun hasEntitlementToken(): Boolean {
        return !TextUtils.isEmpty(entitlementToken)
    }

    // The old file is deleted first, so when the log is null or empty the call removes any earlier
    // log and writes nothing. The delete sits outside the try, so its failures are not caught
    // here.
    fun saveAdvancedFilterLog(context: Context?) {
        val logPath = getAdvancedFilterLogPath(context)
        TWXFileKit.deleteItem(logPath)

        if (!TextUtils.isEmpty(this.advancedFilterLog)) {
            try {
                // The text is encoded as UTF-8. Write failures are logged and swallowed, so a
                // caller cannot tell whether the file was written.
                val logData = this.advancedFilterLog!!.toByteArray(Charsets.UTF_8)
                TWXFileKit.writeBytesToFile(logPath, logData)
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
    }

    // Entitlements count as supported only when entitlementsUrl is neither null nor "".
    fun supportsEntitlements(): Boolean {
        return !TextUtils.isEmpty(this.entitlementsUrl)
    }

    class Creator : Parcelable.Creator<TWXProject> {

        override fun createFromParcel(parcel: Parcel): TWXProject {
            // The !! throws if the first string is null. writeToParcel always writes the non-null
            // id there, so this only happens with a parcel from another writer. A non-zero int
            // reads as true, matching the 1 or 0 written for each boolean.
            return TWXProject(parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readSerializable() as Date?,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readSerializable() as Date?,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readFloat(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readString(),
                    parcel.readInt() != 0)
        }

        /**
         * This returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(i: Int): Array<TWXProject?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TWXProject> = Creator()
    }
}
