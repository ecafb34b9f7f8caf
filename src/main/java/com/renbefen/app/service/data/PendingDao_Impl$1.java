package com.renbefen.app.service.data;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insertion adapter of the imported DAO (variant 1; the class is shared by the DAOs' adapters).
 */
public final class PendingDao_Impl$1 extends EntityInsertionAdapter<Imported> {
    public final int variant;
    public final ImportedDao_Impl this$0;

    public PendingDao_Impl$1(ImportedDao_Impl dao, Database_Impl database, int variant) {
        super(database);
        this.this$0 = dao;
        this.variant = variant;
    }

    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `imported` (`uuid`,`name`,`type`,`source`,`interval`,`upload`,`download`,`total`,`expire`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Imported imported) {
        ImportedDao_Impl.bindImported(statement, imported);
    }
}
