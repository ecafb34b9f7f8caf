/*
 * Writes one Imported row in its own transaction, using one of the prepared adapters of the DAO.
 * Variant 0 inserts the row and returns the new row id as a Long. Any other variant updates the
 * row and returns Kotlin's Unit. Each branch acquires the shared statement of its adapter, binds
 * the row, runs it, and releases the statement in a finally block. It then marks the transaction
 * successful, so any exception rolls the write back.
 */
package com.renbefen.app.service.data;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class ImportedDaoWrite implements Callable {
    // 0 inserts the row, any other value updates it
    public final int variant;
    public final ImportedDao_Impl dao;
    public final Imported imported;

    public ImportedDaoWrite(ImportedDao_Impl dao, Imported imported, int variant) {
        this.variant = variant;
        this.dao = dao;
        this.imported = imported;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.variant) {
            case 0: {
                RoomDatabase roomDatabase = this.dao.__db;
                roomDatabase.beginTransaction();
                try {
                    ImportedInsertionAdapter adapter = this.dao.__insertionAdapterOfImported;
                    // The adapter hands out a reusable statement. Releasing it in the finally
                    // block lets later writes reuse it even when binding or execution throws.
                    SupportSQLiteStatement supportSQLiteStatementAcquire = adapter.acquire();
                    long rowId;
                    try {
                        adapter.bind(supportSQLiteStatementAcquire, this.imported);
                        // This returns the SQLite row id of the new row, which is boxed to a Long
                        // when it is returned as the result.
                        rowId = supportSQLiteStatementAcquire.executeInsert();
                    } finally {
                        adapter.release(supportSQLiteStatementAcquire);
                    }
                    // This runs only after the statement succeeded. An exception skips it, so
                    // endTransaction rolls the write back.
                    roomDatabase.setTransactionSuccessful();
                    return rowId;
                } finally {
                    roomDatabase.endTransaction();
                }
            }
            default: {
                RoomDatabase roomDatabase = this.dao.__db;
                roomDatabase.beginTransaction();
                try {
                    ImportedUpdateAdapter adapter = this.dao.__updateAdapterOfImported;
                    SupportSQLiteStatement supportSQLiteStatementAcquire = adapter.acquire();
                    try {
                        adapter.bind(supportSQLiteStatementAcquire, this.imported);
                        // The count of changed rows is discarded, so an update that matches no row
                        // still returns normally.
                        supportSQLiteStatementAcquire.executeUpdateDelete();
                    } finally {
                        adapter.release(supportSQLiteStatementAcquire);
                    }
                    roomDatabase.setTransactionSuccessful();
                    // Unit.INSTANCE serves as the empty result of the update branch.
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase.endTransaction();
                }
            }
        }
    }
}
