/*
 * Holds the database for the pending table's DAO, which declares no queries.
 */
package com.renbefen.app.service.data;

import androidx.room.RoomDatabase;

public final class PendingDao_Impl implements PendingDao {
    public final RoomDatabase __db;

    public PendingDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }
}
