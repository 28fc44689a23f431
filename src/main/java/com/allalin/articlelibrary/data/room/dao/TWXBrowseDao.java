package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation;

import java.util.List;

/**
 * The items of a collection as its screen shows them.
 */
@Dao
public interface TWXBrowseDao {
    @Transaction
    @Query("SELECT * FROM items WHERE collectionId = :collectionId ORDER BY sortOrder")
    List<TWXContentItemWithRelation> getItems(String collectionId);
}
