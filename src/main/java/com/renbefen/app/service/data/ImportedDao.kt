/*
 * Room interface for the imported table: look up one row by uuid, list every uuid ordered by
 * createdAt, test whether a uuid exists, insert, update, and delete by uuid, all as suspend calls.
 */
package com.renbefen.app.service.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import java.util.UUID

@Dao
interface ImportedDao {
    /**
     * Only the first matching row is read; with no match the result is null.
     */
    @Query("SELECT * FROM imported WHERE uuid = :uuid")
    suspend fun queryByUUID(uuid: UUID): Imported?

    @Query("SELECT uuid FROM imported ORDER BY createdAt")
    suspend fun queryAllUUIDs(): List<UUID>

    /**
     * EXISTS yields 1 or 0, which the reader turns into true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM imported WHERE uuid = :uuid)")
    suspend fun exists(uuid: UUID): Boolean

    /**
     * Returns the rowid of the new row.
     */
    @Insert
    suspend fun insert(imported: Imported): Long

    @Update
    suspend fun update(imported: Imported)

    @Query("DELETE FROM imported WHERE uuid = :uuid")
    suspend fun remove(uuid: UUID)
}
