/*
 * Saves, reads and clears the collections table.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.allalin.articlelibrary.data.room.models.TWXCollection;

import java.util.List;

@Dao
public interface TWXCollectionsDao {
    /**
     * A collection whose id is already stored is replaced whole, so every column takes the passed
     * object's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXCollection collection);

    /**
     * Returns null when no collection has the id.
     */
    @Query("SELECT * FROM collections WHERE id = :id")
    TWXCollection getById(String id);

    @Query("SELECT * FROM collections")
    List<TWXCollection> getAll();

    @Query("DELETE FROM collections")
    void clearAll();
}
