package com.renbefen.app.service.data

import androidx.room.Dao

/** The "pending" table's DAO. */
@Dao
interface PendingDao
