/*
 * Stores item styles and looks them up by project and id.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;

import java.util.List;

@Dao
public interface TWXItemStyleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXItemStyle style);

    /**
     * Returns null when that project has no style with the id; the same id under another project
     * does not match.
     */
    @Query("SELECT * FROM item_styles WHERE projectId = :projectId AND id = :id")
    TWXItemStyle getById(String projectId, String id);

    @Query("DELETE FROM item_styles")
    void clearAll();
}
