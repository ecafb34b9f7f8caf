/*
 * Builds a Room database stored in a file named "profiles", at schema version 1, with three
 * tables: imported, pending and selections. Room calls createOpenHelper and
 * createInvalidationTracker while it builds the database. The open delegate then creates the
 * tables when they are missing and passes each opened connection to the tracker, which watches the
 * three tables. Each DAO is created lazily, only once per database, and cached in a volatile
 * field, and it uses this database for all its statements. clearAllTables empties every table in
 * one transaction and then compacts the file.
 */
package com.renbefen.app.service.data;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Database_Impl extends Database {
    /**
     * The same string is passed as both the identity hash and the legacy hash. RoomOpenHelper
     * compares it with the hash recorded in an existing file when it opens that file, so it has to
     * change whenever the table definitions in OpenDelegate change.
     */
    static final String IDENTITY_HASH = "imported-pending-selections-v1";

    /**
     * These fields are volatile so that the unlocked fast path in the open methods sees a fully
     * built DAO published by another thread.
     */
    public volatile ImportedDao_Impl _importedDao;
    public volatile PendingDao_Impl _pendingDao;

    @Override // androidx.room.RoomDatabase
    public final InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no shadow tables and no views, so the tracker
        // reports changes only for the three table names passed below.
        HashMap shadowTables = new HashMap(0);
        HashMap viewTables = new HashMap(0);
        return new InvalidationTracker(this, shadowTables, viewTables, "imported", "pending", "selections");
    }

    @Override // androidx.room.RoomDatabase
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(databaseConfiguration, new OpenDelegate(),
                IDENTITY_HASH, IDENTITY_HASH);
        Context context = databaseConfiguration.context;
        // The file name is resolved in the database directory of the context taken from the
        // configuration.
        return new FrameworkSQLiteOpenHelper(context, "profiles", callback);
    }

    @Override // androidx.room.RoomDatabase
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // There are no automatic migrations, so going beyond version 1 needs migrations supplied
        // elsewhere.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap typeConverters = new HashMap();
        // Each DAO maps to an empty list because none of them needs a type converter.
        typeConverters.put(ImportedDao.class, Collections.EMPTY_LIST);
        typeConverters.put(PendingDao.class, Collections.EMPTY_LIST);
        typeConverters.put(SelectionDao.class, Collections.EMPTY_LIST);
        return typeConverters;
    }

    @Override // com.renbefen.app.service.data.Database
    public final ImportedDao_Impl openImportedDao() {
        ImportedDao_Impl importedDao;
        // This is double-checked locking: the common path returns the cached DAO without taking
        // the lock.
        if (this._importedDao != null) {
            return this._importedDao;
        }
        synchronized (this) {
            // The field is checked again under the lock because another thread may have created
            // the DAO while this one waited.
            if (this._importedDao == null) {
                // Wire the DAO to this database and its insert, update and delete statements
                ImportedDao_Impl dao = new ImportedDao_Impl();
                dao.__db = this;
                dao.__insertionAdapterOfImported = new ImportedInsertionAdapter(this);
                dao.__updateAdapterOfImported = new ImportedUpdateAdapter(this);
                dao.__preparedStmtOfRemove = new ImportedRemoveStatement(this);
                // The DAO is published only after all of its adapters are bound, so a thread on
                // the fast path never gets a half-wired instance.
                this._importedDao = dao;
            }
            importedDao = this._importedDao;
        }
        return importedDao;
    }

    @Override // com.renbefen.app.service.data.Database
    public final PendingDao_Impl openPendingDao() {
        PendingDao_Impl pendingDao;
        if (this._pendingDao != null) {
            return this._pendingDao;
        }
        synchronized (this) {
            if (this._pendingDao == null) {
                this._pendingDao = new PendingDao_Impl(this);
            }
            pendingDao = this._pendingDao;
        }
        return pendingDao;
    }

    @Override // androidx.room.RoomDatabase
    public final void clearAllTables() {
        // This throws when called on the main thread, because clearing tables and vacuuming can
        // block for a long time.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // All three deletes share one transaction, so either every table is emptied or none
            // is.
            beginTransaction();
            db.execSQL("DELETE FROM `imported`");
            db.execSQL("DELETE FROM `pending`");
            db.execSQL("DELETE FROM `selections`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // This runs in the finally block, even when a delete fails. The checkpoint writes the
            // write-ahead log back into the main file before compaction.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when a caller still has an
            // outer transaction open on this connection.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    /** Creates the schema of version 1 and hands each opened connection to Room. */
    final class OpenDelegate extends RoomOpenHelper.Delegate {
        OpenDelegate() {
            // The version passed here is the schema version that RoomOpenHelper records and
            // compares with the version stored in the file.
            super(1);
        }

        @Override
        public void createAllTables(SupportSQLiteDatabase db) {
            // The imported and pending tables have identical columns, and each is keyed by uuid
            // alone.
            db.execSQL("CREATE TABLE IF NOT EXISTS `imported` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `source` TEXT NOT NULL, `interval` INTEGER NOT NULL, `upload` INTEGER NOT NULL, `download` INTEGER NOT NULL, `total` INTEGER NOT NULL, `expire` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS `pending` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `source` TEXT NOT NULL, `interval` INTEGER NOT NULL, `upload` INTEGER NOT NULL, `download` INTEGER NOT NULL, `total` INTEGER NOT NULL, `expire` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
            // The composite key allows one row for each pair of uuid and proxy, so a uuid can have
            // many proxy rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS `selections` (`uuid` TEXT NOT NULL, `proxy` TEXT NOT NULL, `selected` TEXT NOT NULL, PRIMARY KEY(`uuid`, `proxy`))");
        }

        @Override
        public void dropAllTables(SupportSQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS `imported`");
            db.execSQL("DROP TABLE IF EXISTS `pending`");
            db.execSQL("DROP TABLE IF EXISTS `selections`");
        }

        @Override
        public void onCreate(SupportSQLiteDatabase db) {
        }

        @Override
        public void onOpen(SupportSQLiteDatabase db) {
            // The connection is stored on the database before the tracker is initialized, because
            // the tracker needs an open connection to set up its change tracking.
            mDatabase = db;
            internalInitInvalidationTracker(db);
        }
    }
}
