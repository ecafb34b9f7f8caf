/*
 * Runs one prepared Room query against the database of the DAO and turns the cursor into a Java
 * result; the variant selects how. Variant 0 maps the first row to an Imported, or returns null
 * when there are no rows. Variant 1 collects the first column of every row as UUIDs. Any other
 * variant reads the first column as a boolean. Every branch closes the cursor and then releases
 * the statement in a finally block. The statement is released at the end, so an instance should be
 * called at most once.
 */
package com.renbefen.app.service.data;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.renbefen.app.service.model.Profile;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class ImportedDaoQuery implements Callable {
    // 0 reads one row, 1 reads a list of UUIDs, any other value reads a boolean
    public final int variant;
    public final ImportedDao_Impl dao;
    /**
     * This object owns the statement and releases it when call finishes, whether the call succeeds
     * or throws.
     */
    public final RoomSQLiteQuery statement;

    public ImportedDaoQuery(ImportedDao_Impl dao, RoomSQLiteQuery statement, int variant) {
        this.variant = variant;
        this.dao = dao;
        this.statement = statement;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.variant) {
            case 0: {
                RoomDatabase roomDatabase = this.dao.__db;
                RoomSQLiteQuery roomSQLiteQuery = this.statement;
                Cursor cursorQuery = roomDatabase.query(roomSQLiteQuery);
                Imported imported = null;
                try {
                    // Columns are looked up by name, so the order of the SELECT columns does not
                    // matter. A missing column throws IllegalArgumentException before any row is
                    // read.
                    int uuidIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "uuid");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "name");
                    int typeIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "type");
                    int sourceIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "source");
                    int intervalIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "interval");
                    int uploadIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "upload");
                    int downloadIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "download");
                    int totalIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "total");
                    int expireIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "expire");
                    int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursorQuery, "createdAt");
                    // Only the first row is read, so extra rows are ignored, and an empty result
                    // leaves imported as null.
                    if (cursorQuery.moveToFirst()) {
                        // The uuid is stored as text and parsed back into a UUID. The type is
                        // stored as an enum constant name, so a name that is not a constant makes
                        // valueOf throw IllegalArgumentException.
                        UUID uuid = UUID.fromString(cursorQuery.isNull(uuidIndex) ? null : cursorQuery.getString(uuidIndex));
                        String name = cursorQuery.isNull(nameIndex) ? null : cursorQuery.getString(nameIndex);
                        Profile.Type type = Profile.Type.valueOf(cursorQuery.isNull(typeIndex) ? null : cursorQuery.getString(typeIndex));
                        String source = cursorQuery.isNull(sourceIndex) ? null : cursorQuery.getString(sourceIndex);
                        // The numeric columns are declared NOT NULL in the schema, so they are
                        // read as longs without a null check.
                        long interval = cursorQuery.getLong(intervalIndex);
                        long upload = cursorQuery.getLong(uploadIndex);
                        long download = cursorQuery.getLong(downloadIndex);
                        long total = cursorQuery.getLong(totalIndex);
                        long expire = cursorQuery.getLong(expireIndex);
                        long createdAt = cursorQuery.getLong(createdAtIndex);
                        imported = new Imported(uuid, name, type, source, interval, upload, download, total, expire, createdAt);
                    }
                } finally {
                    // The cursor is closed before the statement is released, and both happen even
                    // when parsing a row throws.
                    cursorQuery.close();
                    roomSQLiteQuery.release();
                }
                return imported;
            }
            case 1: {
                RoomDatabase roomDatabase = this.dao.__db;
                RoomSQLiteQuery roomSQLiteQuery = this.statement;
                Cursor cursorQuery = roomDatabase.query(roomSQLiteQuery);
                ArrayList<UUID> uuids;
                try {
                    // The list is sized to the row count up front, so adding the rows never makes
                    // it grow.
                    uuids = new ArrayList<>(cursorQuery.getCount());
                    while (cursorQuery.moveToNext()) {
                        // This reads column 0 whatever its name, so the query has to select the
                        // uuid as its first column.
                        uuids.add(UUID.fromString(cursorQuery.isNull(0) ? null : cursorQuery.getString(0)));
                    }
                } finally {
                    cursorQuery.close();
                    roomSQLiteQuery.release();
                }
                return uuids;
            }
            default: {
                RoomDatabase roomDatabase = this.dao.__db;
                RoomSQLiteQuery roomSQLiteQuery = this.statement;
                Cursor cursorQuery = roomDatabase.query(roomSQLiteQuery);
                try {
                    // A non-zero first column gives TRUE. For example, a query that yields 1
                    // returns TRUE and one that yields 0 returns FALSE. A query with no rows also
                    // returns FALSE.
                    return cursorQuery.moveToFirst() ? Boolean.valueOf(cursorQuery.getInt(0) != 0) : Boolean.FALSE;
                } finally {
                    cursorQuery.close();
                    roomSQLiteQuery.release();
                }
            }
        }
    }
}
