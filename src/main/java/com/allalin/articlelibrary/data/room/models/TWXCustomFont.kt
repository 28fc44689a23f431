/*
 * Room entity for a downloadable font stored in the fonts table. Its file path is built from id
 * and fontType under TWXFileKit's fonts directory, and the download check and Typeface loading
 * both use that path.
 */
package com.allalin.articlelibrary.data.room.models

import android.content.Context
import android.graphics.Typeface
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXFontKit
import kotlinx.android.parcel.Parcelize

@Parcelize
@Entity(tableName = "fonts")
data class TWXCustomFont(

     @PrimaryKey var id: String
    , var fontType: String?
    , var checksum: String?
    , var projectId: String?
) : Parcelable {
    @Ignore
    constructor(id: String) : this(id, null, null, null)

    fun isDownloaded(context: Context?): Boolean {
        return TWXFileKit.fileExists(getFontPath(context))
    }

    /**
     * The context must not be null, or !! throws; with id "a1" and fontType "ttf" the path ends in
     * "/a1.ttf".
     */
    fun getFontPath(context: Context?): String {
        return TWXFileKit.fontsPath(context!!) + "/" + id + "." + fontType
    }

    fun getTypeface(context: Context?): Typeface? {
        return TWXFontKit.getFontFromPath(getFontPath(context))
    }
}
