/*
 * Stores collection styles and looks them up within a project.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;

import java.util.List;

@Dao
public interface TWXCollectionStyleDao {
    /**
     * REPLACE makes a style with an existing id overwrite the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXCollectionStyle style);

    /**
     * Returns null when the project has no style with that id.
     */
    @Query("SELECT * FROM collection_styles WHERE projectId = :projectId AND id = :id")
    TWXCollectionStyle getFromCollectionStyleId(String projectId, String id);

    @Query("DELETE FROM collection_styles")
    void clearAll();
}
