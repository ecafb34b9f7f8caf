package com.renbefen.app.service.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Update adapter of the imported DAO (variant 1; the class is shared by the DAOs' adapters).
 */
public final class PendingDao_Impl$2 extends EntityDeletionOrUpdateAdapter<Imported> {
    public final int variant;
    public final ImportedDao_Impl this$0;

    public PendingDao_Impl$2(ImportedDao_Impl dao, Database_Impl database, int variant) {
        super(database);
        this.this$0 = dao;
        this.variant = variant;
    }

    @Override
    public final String createQuery() {
        return "UPDATE OR ABORT `imported` SET `uuid` = ?,`name` = ?,`type` = ?,`source` = ?,`interval` = ?,`upload` = ?,`download` = ?,`total` = ?,`expire` = ?,`createdAt` = ? WHERE `uuid` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Imported imported) {
        ImportedDao_Impl.bindImported(statement, imported);
        statement.bindString(11, imported.getUuid().toString());
    }
}
