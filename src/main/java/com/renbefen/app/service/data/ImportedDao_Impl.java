/*
 * Implements each DAO call by preparing a statement and handing a callable to
 * CoroutinesRoom.execute, which runs it for the suspending caller. Reads build a pooled
 * RoomSQLiteQuery, bind the uuid as a string, and pick an ImportedDaoQuery variant, which releases
 * that query when it finishes. Insert and update pass the entity to ImportedDaoWrite, which
 * reaches the adapters through these fields. Remove is written inline against the shared delete
 * statement. The boolean passed to execute is true for the three writes and false for the three
 * reads.
 */
package com.renbefen.app.service.data;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * The imported DAO. Database_Impl wires its database, adapters and shared statement; each call
 * runs one of the ImportedDaoWrite or ImportedDaoQuery callables.
 */
public final class ImportedDao_Impl implements ImportedDao {
    public RoomDatabase __db;
    public ImportedInsertionAdapter __insertionAdapterOfImported;
    public ImportedUpdateAdapter __updateAdapterOfImported;
    public ImportedRemoveStatement __preparedStmtOfRemove;

    /**
     * Positions 1 to 10 follow the column order of the INSERT in ImportedInsertionAdapter and the
     * SET list in ImportedUpdateAdapter, and both adapters call this method, so changing a column
     * means changing all three together.
     */
    static void bindImported(SupportSQLiteStatement statement, Imported imported) {
        statement.bindString(1, imported.getUuid().toString());
        statement.bindString(2, imported.getName());
        statement.bindString(3, imported.getType().name());
        statement.bindString(4, imported.getSource());
        statement.bindLong(5, imported.getInterval());
        statement.bindLong(6, imported.getUpload());
        statement.bindLong(7, imported.getDownload());
        statement.bindLong(8, imported.getTotal());
        statement.bindLong(9, imported.getExpire());
        statement.bindLong(10, imported.getCreatedAt());
    }

    @Override
    public Object queryByUUID(UUID uuid, Continuation<? super Imported> continuation) {
        // The second argument is the number of ? placeholders; the uuid is bound as its string
        // form, the same form bindImported stores.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM imported WHERE uuid = ?", 1);
        statement.bindString(1, uuid.toString());
        return CoroutinesRoom.execute(__db, false, new ImportedDaoQuery(this, statement, 0), continuation);
    }

    @Override
    public Object queryAllUUIDs(Continuation<? super List<UUID>> continuation) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT uuid FROM imported ORDER BY createdAt", 0);
        // Variant 1 reads column 0 of each row, which this SELECT makes the uuid.
        return CoroutinesRoom.execute(__db, false, new ImportedDaoQuery(this, statement, 1), continuation);
    }

    @Override
    public Object exists(UUID uuid, Continuation<? super Boolean> continuation) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM imported WHERE uuid = ?)", 1);
        statement.bindString(1, uuid.toString());
        // Variant 2 is not 0 or 1, so ImportedDaoQuery takes its boolean branch.
        return CoroutinesRoom.execute(__db, false, new ImportedDaoQuery(this, statement, 2), continuation);
    }

    @Override
    public Object insert(Imported imported, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(__db, true, new ImportedDaoWrite(this, imported, 0), continuation);
    }

    @Override
    public Object update(Imported imported, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new ImportedDaoWrite(this, imported, 1), continuation);
    }

    @Override
    public Object remove(UUID uuid, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // The statement is acquired before the transaction opens and released in the outer
            // finally, so it goes back to the shared statement even when the delete or the
            // transaction throws.
            SupportSQLiteStatement statement = __preparedStmtOfRemove.acquire();
            statement.bindString(1, uuid.toString());
            try {
                __db.beginTransaction();
                try {
                    // A uuid that matches no row deletes nothing, and the transaction still
                    // commits and returns Unit.
                    statement.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            } finally {
                __preparedStmtOfRemove.release(statement);
            }
        }, continuation);
    }
}
