package com.renbefen.app.service.remote

import java.util.UUID

/** The imported profiles, kept by the background service. */
interface IProfileManager {
    /** Fetches the profile's source again into its processing directory and stores what it reports. */
    suspend fun update(uuid: UUID)
}
