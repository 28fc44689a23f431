package com.allalin.articlelibrary.data.room;

/**
 * Work that TWXDatabaseHelper.executeTask runs on the database thread, with no result.
 */
public interface RoomExecutor {
    void execute(TWXDatabase database);
}
