/*
 * Gives Room the INSERT statement for an Imported row and binds its ten values through the shared
 * bindImported; ImportedDaoWrite acquires, binds, runs and releases it.
 */
package com.renbefen.app.service.data;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insertion adapter of the imported DAO.
 */
public final class ImportedInsertionAdapter extends EntityInsertionAdapter<Imported> {
    public ImportedInsertionAdapter(Database_Impl database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and undo its change, so
        // ImportedDaoWrite never reaches setTransactionSuccessful.
        return "INSERT OR ABORT INTO `imported` (`uuid`,`name`,`type`,`source`,`interval`,`upload`,`download`,`total`,`expire`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Imported imported) {
        ImportedDao_Impl.bindImported(statement, imported);
    }
}
