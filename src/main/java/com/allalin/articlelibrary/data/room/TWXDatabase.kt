/*
 * Declares the Room database that holds projects, collections, items, styles, fonts, durations and
 * analytics rows, and hands out one DAO per group of queries. Room generates the implementation,
 * and TWXConverters lets dates and string maps be stored as columns. The browse and search DAOs
 * own no table; they read items together with their related collections and styles.
 */
package com.allalin.articlelibrary.data.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.allalin.articlelibrary.data.room.dao.TWXAnalyticsDataDao
import com.allalin.articlelibrary.data.room.dao.TWXBrowseDao
import com.allalin.articlelibrary.data.room.dao.TWXCollectionStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXCollectionsDao
import com.allalin.articlelibrary.data.room.dao.TWXDurationDao
import com.allalin.articlelibrary.data.room.dao.TWXFontsDao
import com.allalin.articlelibrary.data.room.dao.TWXItemDao
import com.allalin.articlelibrary.data.room.dao.TWXItemStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXProjectsDao
import com.allalin.articlelibrary.data.room.dao.TWXSearchDao
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Version 23 is the version that the migration steps in TWXMigrations lead up to, and exportSchema
 * false means no schema file is written.
 */
@Database(
    entities = [TWXProject::class, TWXCollection::class, TWXContentItem::class, TWXCollectionStyle::class,
        TWXItemStyle::class, TWXCustomFont::class, TWXDuration::class, TWXAnalyticsData::class],
    version = 23,
    exportSchema = false
)
/**
 * These converters apply to every entity and DAO here, which is why TWXContentItem's Date and
 * HashMap fields need no annotation of their own.
 */
@TypeConverters(TWXConverters::class)
abstract class TWXDatabase : RoomDatabase() {
    abstract fun projectsDao(): TWXProjectsDao
    abstract fun collectionsDao(): TWXCollectionsDao
    abstract fun itemDao(): TWXItemDao
    abstract fun collectionStyleDao(): TWXCollectionStyleDao
    abstract fun itemStyleDao(): TWXItemStyleDao
    abstract fun fontsDao(): TWXFontsDao
    abstract fun durationDao(): TWXDurationDao
    abstract fun browseDao(): TWXBrowseDao
    abstract fun searchDao(): TWXSearchDao
    abstract fun analyticsData(): TWXAnalyticsDataDao
}
