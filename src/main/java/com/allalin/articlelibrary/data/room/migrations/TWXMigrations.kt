package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/*
 * The upgrade steps between the database versions that TWXDatabaseHelper registers. What these
 * versions changed in the schema is not recorded in the sources, so the steps carry their version
 * numbers and change nothing.
 */

class TWXMigration12To16 : Migration(12, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class TWXMigration16To17 : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class TWXMigration17To18 : Migration(17, 18) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class TWXMigration18To19 : Migration(18, 19) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class TWXMigration19To20 : Migration(19, 20) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class TWXMigration20To21 : Migration(20, 21) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class TWXMigration21To22 : Migration(21, 22) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}

class TWXMigration22To23 : Migration(22, 23) {
    override fun migrate(db: SupportSQLiteDatabase) {}
}
