package com.renbefen.app.service.data;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import io.socket.client.Manager$5;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers$Companion;
import okhttp3.Request$Builder;

import okio.ByteString$Companion;

import retrofit2.Retrofit;

/**
 * Room database over the tables "imported", "pending" and "selections", stored in a file named
 * "profiles". Each DAO is built lazily on first use and then reused.
 */
public final class Database_Impl extends Database {
    public volatile Request$Builder _importedDao;
    public volatile Retrofit _pendingDao;

    @Override // androidx.room.RoomDatabase
    public final InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // The two empty maps mean there are no shadow tables and no views. Only these three table
        // names trigger invalidation for observers.
        return new InvalidationTracker(this, hashMap, hashMap2, "imported", "pending", "selections");
    }

    @Override // androidx.room.RoomDatabase
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The file name "profiles" is independent of the table names. Renaming it opens a fresh,
        // empty database.
        SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(databaseConfiguration, new Manager$5(8, this));
        Context context = databaseConfiguration.context;
        return new FrameworkSQLiteOpenHelper(context, "profiles", callback);
    }

    @Override // androidx.room.RoomDatabase
    public final List<Migration> getAutoMigrations() {
        // No auto-migrations are registered, so Room applies none and any schema change needs its
        // own Migration.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Each listed DAO class declares no required type converters.
        hashMap.put(Request$Builder.class, Collections.EMPTY_LIST);
        hashMap.put(Retrofit.class, Collections.EMPTY_LIST);
        hashMap.put(Headers$Companion.class, Collections.EMPTY_LIST);
        return hashMap;
    }

    @Override // com.renbefen.app.service.data.Database
    public final Request$Builder openImportedDao() {
        Request$Builder request$Builder;
        // Double-checked locking. The volatile field lets this unlocked read see a fully built
        // DAO. The second null check inside the lock keeps two racing threads from each creating
        // one.
        if (this._importedDao != null) {
            return this._importedDao;
        }
        synchronized (this) {
            if (this._importedDao == null) {
                // Wire the DAO to this database and its insert, update and delete statements
                Request$Builder dao = new Request$Builder(0);
                dao.headers = new ByteString$Companion();
                dao.url = this;
                dao.method = new PendingDao_Impl$1(dao, this, 1);
                dao.body = new PendingDao_Impl$2(dao, this, 1);
                dao.tags = new PendingDao_Impl$3(this, 1);
                this._importedDao = dao;
            }
            request$Builder = this._importedDao;
        }
        return request$Builder;
    }

    @Override // com.renbefen.app.service.data.Database
    public final Retrofit openPendingDao() {
        Retrofit retrofit;
        if (this._pendingDao != null) {
            return this._pendingDao;
        }
        synchronized (this) {
            if (this._pendingDao == null) {
                this._pendingDao = new Retrofit(this);
            }
            retrofit = this._pendingDao;
        }
        return retrofit;
    }
}
