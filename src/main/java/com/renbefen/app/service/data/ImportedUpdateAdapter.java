/*
 * Gives Room the UPDATE statement for an Imported row. Positions 1 to 10 are bound by
 * bindImported, and position 11 is the key in the WHERE clause.
 */
package com.renbefen.app.service.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Update adapter of the imported DAO.
 */
public final class ImportedUpdateAdapter extends EntityDeletionOrUpdateAdapter<Imported> {
    public ImportedUpdateAdapter(Database_Impl database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // The row is matched by uuid and the SET also writes uuid, from the same entity, so an
        // update rewrites a row in place and never moves it to another uuid.
        return "UPDATE OR ABORT `imported` SET `uuid` = ?,`name` = ?,`type` = ?,`source` = ?,`interval` = ?,`upload` = ?,`download` = ?,`total` = ?,`expire` = ?,`createdAt` = ? WHERE `uuid` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Imported imported) {
        ImportedDao_Impl.bindImported(statement, imported);
        // Position 11 is the WHERE key; it is bound from the entity's own uuid.
        statement.bindString(11, imported.getUuid().toString());
    }
}
