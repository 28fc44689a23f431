package com.allalin.articlelibrary.data.room.migrations.helper

import android.text.TextUtils
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Recreates a table without the given columns, keeping the data of the remaining columns.
 */
object TWXSQLiteHelper {

    private fun getTableColumns(db: SupportSQLiteDatabase, tableName: String): MutableList<String> {
        val columns = mutableListOf<String>()
        val cursor = db.query("pragma table_info($tableName);")
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")))
        }
        cursor.close()
        return columns
    }

    /**
     * createTableCmd must create a table named tableName that has every kept column. The rename
     * has to come first so that the name is free for the new table.
     */
    fun alterTable(
        db: SupportSQLiteDatabase,
        tableName: String,
        createTableCmd: String,
        colsToRemove: Array<String>
    ) {
        // The columns are read before the rename. Names in colsToRemove that the table lacks have
        // no effect.
        val updatedTableColumns = getTableColumns(db, tableName)
        updatedTableColumns.removeAll(colsToRemove.asList())
        // convert arrayList to string to use it in the SQL queries
        val columnNames: String = TextUtils.join(",", updatedTableColumns)
        // 1. Rename table
        db.execSQL("ALTER TABLE $tableName RENAME TO ${tableName}_old;")
        // 2. Create new table
        db.execSQL(createTableCmd)
        // 3. copy data from old table to new one
        db.execSQL("INSERT INTO $tableName($columnNames) SELECT $columnNames FROM ${tableName}_old;")
        // 4. drop old table
        db.execSQL("DROP TABLE ${tableName}_old;")
    }
}
