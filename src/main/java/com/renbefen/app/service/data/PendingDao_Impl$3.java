package com.renbefen.app.service.data;

import androidx.room.SharedSQLiteStatement;

/**
 * Shared statement of the imported DAO (variant 1): removes one profile by its uuid.
 */
public final class PendingDao_Impl$3 extends SharedSQLiteStatement {
    public final int variant;

    public PendingDao_Impl$3(Database_Impl database, int variant) {
        super(database);
        this.variant = variant;
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM imported WHERE uuid = ?";
    }
}
