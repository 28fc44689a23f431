package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData;

import java.util.List;

@Dao
public interface TWXAnalyticsDataDao {
    @Insert
    void insert(TWXAnalyticsData data);

    /**
     * The kinds of event that wait to be sent.
     */
    @Query("SELECT DISTINCT event FROM analytics_data WHERE sessionId IS NULL")
    List<String> getEventKeys();

    /**
     * Marks every waiting row as part of the dispatch with this id.
     */
    @Query("UPDATE analytics_data SET sessionId = :sessionId WHERE sessionId IS NULL")
    void updateSessionId(String sessionId);

    @Query("SELECT COUNT(*) FROM analytics_data WHERE sessionId = :sessionId")
    int getCountThatHaveSessionId(String sessionId);

    @Query("SELECT * FROM analytics_data WHERE event = :event AND sessionId = :sessionId")
    List<TWXAnalyticsData> getAnalyticsDataByEvent(String event, String sessionId);

    /**
     * A dispatch that failed gives its rows back to the next one.
     */
    @Query("UPDATE analytics_data SET sessionId = NULL WHERE sessionId = :sessionId")
    void clearSessionId(String sessionId);

    @Query("DELETE FROM analytics_data WHERE sessionId = :sessionId")
    void deleteBySessionId(String sessionId);
}
