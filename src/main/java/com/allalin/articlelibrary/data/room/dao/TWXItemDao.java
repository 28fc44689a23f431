/*
 * Reads and writes content items: single lookups, a collection's or a project's items in
 * sortOrder, counts, content sizes, and the cursor that ranks item files for removal, least
 * recently visited first.
 */
package com.allalin.articlelibrary.data.room.dao;

import android.database.Cursor;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;

import java.util.List;

@Dao
public interface TWXItemDao {
    /**
     * REPLACE means saving an item again overwrites every column, diskUsage and lastVisit
     * included, with the passed object's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXContentItem item);

    @Query("SELECT * FROM items WHERE id = :id")
    TWXContentItem getById(String id);

    /**
     * Both ids must match, so an item is found only under the project it was stored with; items
     * with equal sortOrder come in no fixed order.
     */
    @Query("SELECT * FROM items WHERE projectId = :projectId AND collectionId = :collectionId ORDER BY sortOrder")
    List<TWXContentItem> getAllFromCollectionId(String projectId, String collectionId);

    @Query("SELECT * FROM items WHERE projectId = :projectId ORDER BY sortOrder")
    List<TWXContentItem> getAllFromProjectId(String projectId);

    /**
     * The download size of the content the item points to.
     */
    @Query("SELECT IFNULL(MAX(contentSize), 0) FROM items WHERE targetId = :targetId")
    long getContentSize(String targetId);

    /**
     * Counts the same rows that getAllFromCollectionId returns, without loading them.
     */
    @Query("SELECT COUNT(*) FROM items WHERE projectId = :projectId AND collectionId = :collectionId")
    int getCountToc(String projectId, String collectionId);

    /**
     * The items that hold files, least recently visited first, with whether their collection and
     * project are kept offline.
     */
    @Query("SELECT items.id AS id, IFNULL(collections.isOffline, 0) AS is_collection_offline, " +
            "IFNULL(projects.keepAllDataOffline, 0) AS is_project_offline FROM items " +
            "LEFT JOIN collections ON items.collectionId = collections.id " +
            "LEFT JOIN projects ON items.projectId = projects.id " +
            "WHERE items.diskUsage > 0 ORDER BY IFNULL(items.lastVisit, 0)")
    Cursor getItemsByLastVisited();

    /**
     * Deletes every item row; the items' files on disk are untouched by this query.
     */
    @Query("DELETE FROM items")
    void clearAll();
}
