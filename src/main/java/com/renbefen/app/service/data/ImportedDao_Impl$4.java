package com.renbefen.app.service.data;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Callable that writes one Imported row inside its own transaction.
 */
public final class ImportedDao_Impl$4 implements Callable {
    // 0 inserts the row, any other value updates it
    public final int variant;
    public final ImportedDao_Impl this$0;
    public final Imported val$imported;

    public ImportedDao_Impl$4(ImportedDao_Impl request$Builder, Imported imported, int variant) {
        this.variant = variant;
        this.this$0 = request$Builder;
        this.val$imported = imported;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.variant) {
            case 0: {
                ImportedDao_Impl request$Builder = this.this$0;
                RoomDatabase roomDatabase = (Database_Impl) request$Builder.__db;
                roomDatabase.beginTransaction();
                try {
                    PendingDao_Impl$1 pendingDao_Impl$1 = (PendingDao_Impl$1) request$Builder.__insertionAdapterOfImported;
                    Imported imported = this.val$imported;
                    // The statement is released in finally, so it goes back for reuse even when
                    // bind or execute throws.
                    SupportSQLiteStatement supportSQLiteStatementAcquire = pendingDao_Impl$1.acquire();
                    long rowId;
                    try {
                        pendingDao_Impl$1.bind(supportSQLiteStatementAcquire, imported);
                        // The new rowid, boxed as a Long, is what call returns.
                        rowId = supportSQLiteStatementAcquire.executeInsert();
                    } finally {
                        pendingDao_Impl$1.release(supportSQLiteStatementAcquire);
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
                ImportedDao_Impl request$Builder = this.this$0;
                RoomDatabase roomDatabase = (Database_Impl) request$Builder.__db;
                roomDatabase.beginTransaction();
                try {
                    PendingDao_Impl$2 pendingDao_Impl$2 = (PendingDao_Impl$2) request$Builder.__updateAdapterOfImported;
                    Imported imported = this.val$imported;
                    SupportSQLiteStatement supportSQLiteStatementAcquire = pendingDao_Impl$2.acquire();
                    try {
                        pendingDao_Impl$2.bind(supportSQLiteStatementAcquire, imported);
                        // The affected-row count is discarded. Updating a row that does not exist
                        // still returns Unit.
                        supportSQLiteStatementAcquire.executeUpdateDelete();
                    } finally {
                        pendingDao_Impl$2.release(supportSQLiteStatementAcquire);
                    }
                    roomDatabase.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase.endTransaction();
                }
            }
        }
    }
}
