/*
 * Each converter pair maps null to null, so nullable columns return unchanged.
 */
package com.allalin.articlelibrary.data.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * How Room stores dates (milliseconds) and the items' text and image libraries (JSON).
 */
class TWXConverters {

    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun fromLibrary(library: HashMap<String, String>?): String? = library?.let { Gson().toJson(it) }

    @TypeConverter
    fun toLibrary(json: String?): HashMap<String, String>? {
        // The TypeToken keeps the String-to-String type at runtime so Gson builds a HashMap, e.g.
        // {"cover":"a.jpg"} reads back as one entry.
        return json?.let { Gson().fromJson(it, object : TypeToken<HashMap<String, String>>() {}.type) }
    }
}
