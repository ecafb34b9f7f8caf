package com.renbefen.app.service.data

import androidx.room.Dao

/** The "selections" table's DAO. */
@Dao
interface SelectionDao
