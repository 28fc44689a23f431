/*
 * Loads items by id with their related collections and styles.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation;

import java.util.List;

/**
 * The items that a search found, by id.
 */
@Dao
public interface TWXSearchDao {
    /**
     * The IN clause keeps no order of the ids, and ids without a row are left out.
     */
    @Transaction
    @Query("SELECT * FROM items WHERE id IN (:ids)")
    List<TWXContentItemWithRelation> getItems(List<String> ids);
}
