package com.renbefen.app.service.data;

import androidx.room.SharedSQLiteStatement;

/**
 * Shared statement of the imported DAO: removes one profile by its uuid.
 */
public final class ImportedRemoveStatement extends SharedSQLiteStatement {
    public ImportedRemoveStatement(Database_Impl database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM imported WHERE uuid = ?";
    }
}
