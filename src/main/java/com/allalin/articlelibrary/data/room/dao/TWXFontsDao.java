/*
 * Stores custom fonts, reads all of them back, and clears them.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.allalin.articlelibrary.data.room.models.TWXCustomFont;

import java.util.List;

@Dao
public interface TWXFontsDao {
    /**
     * Inserting a font with a stored key replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXCustomFont font);

    @Query("SELECT * FROM fonts")
    List<TWXCustomFont> getAll();

    @Query("DELETE FROM fonts")
    void clearAll();
}
