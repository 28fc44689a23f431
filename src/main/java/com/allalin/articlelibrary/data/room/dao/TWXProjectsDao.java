/*
 * Saves a project and reads it back by id.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.allalin.articlelibrary.data.room.models.TWXProject;

import java.util.List;

@Dao
public interface TWXProjectsDao {
    /**
     * Inserting a project whose id exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXProject project);

    @Query("SELECT * FROM projects WHERE id = :id")
    TWXProject getById(String id);
}
