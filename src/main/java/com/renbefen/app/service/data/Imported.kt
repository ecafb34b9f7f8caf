package com.renbefen.app.service.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renbefen.app.service.model.Profile
import java.util.UUID

/**
 * An imported profile: where it comes from, how often it is fetched again (ms), and the traffic
 * and expiry (s) its source last reported.
 */
@Entity(tableName = "imported")
data class Imported(
    @PrimaryKey val uuid: UUID,
    val name: String,
    val type: Profile.Type,
    val source: String,
    val interval: Long,
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long,
    val createdAt: Long,
)
