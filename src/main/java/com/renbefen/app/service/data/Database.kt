package com.renbefen.app.service.data

import androidx.room.RoomDatabase

/** The profiles database (file "profiles"); Database_Impl is its implementation. */
@androidx.room.Database(entities = [Imported::class], version = 1, exportSchema = false)
abstract class Database : RoomDatabase() {
    abstract fun openImportedDao(): ImportedDao
    abstract fun openPendingDao(): PendingDao
}
