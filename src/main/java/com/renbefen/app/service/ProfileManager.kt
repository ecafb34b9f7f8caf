/*
 * Refreshes stored profiles for the background service. update loads the Imported row and writes
 * config.yaml from its source by type: HTTP download, file copy or content URI. It then saves the
 * returned row and broadcasts completion. Any failure, a missing row included, broadcasts
 * ACTION_PROFILE_UPDATE_FAILED and is rethrown, so the caller sees it too. The directory written
 * is the one TunService.onCreate and ClashManager.core load into the core.
 */
package com.renbefen.app.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.room.Room
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.core.util.common.constants.Permissions
import com.renbefen.app.service.data.Database
import com.renbefen.app.service.data.Imported
import com.renbefen.app.service.model.Profile
import com.renbefen.app.service.remote.IProfileManager
import com.renbefen.app.service.util.processingDir
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The service's IProfileManager over the profiles database. An update fetches the profile's
 * source again into `<processingDir>/<uuid>/config.yaml`, stores the traffic and expiry a URL
 * source reports in its subscription-userinfo header, and broadcasts the outcome.
 */
class ProfileManager(private val context: Context) : IProfileManager {
    /**
     * Built on first use and kept open for the manager's lifetime; TunService opens the same
     * "profiles" file separately.
     */
    private val imported by lazy {
        Room.databaseBuilder(context.applicationContext, Database::class.java, "profiles").build().openImportedDao()
    }

    override suspend fun update(uuid: UUID) {
        try {
            val profile = imported.queryByUUID(uuid) ?: throw IllegalArgumentException("profile not found: $uuid")
            val dir = context.processingDir.resolve(uuid.toString())
            // mkdirs also creates the profile directory, so config.yaml below has a parent to be
            // written into.
            dir.resolve("providers").mkdirs()
            val config = dir.resolve("config.yaml")
            val updated = when (profile.type) {
                Profile.Type.Url -> fetch(profile, config)
                // File and External rows are saved unchanged, so their traffic and expiry keep
                // their earlier values.
                Profile.Type.File -> profile.also { File(it.source).copyTo(config, overwrite = true) }
                Profile.Type.External -> profile.also {
                    // A null stream from the resolver throws here and ends in the catch like any
                    // other failure.
                    context.contentResolver.openInputStream(Uri.parse(it.source))!!.use { input ->
                        config.outputStream().use(input::copyTo)
                    }
                }
            }
            // Reached only after config.yaml is written, so the row is never saved for a failed
            // fetch or copy.
            imported.update(updated)
            broadcast(Intents.ACTION_PROFILE_UPDATE_COMPLETED, uuid)
        } catch (e: Exception) {
            broadcast(Intents.ACTION_PROFILE_UPDATE_FAILED, uuid)
            throw e
        }
    }

    private fun fetch(profile: Imported, config: File): Imported {
        val connection = URL(profile.source).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        try {
            // A non-2xx status throws before config.yaml is opened, so the previous file stays in
            // place.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode} from ${profile.source}")
            }
            connection.inputStream.use { input -> config.outputStream().use(input::copyTo) }
            // "upload=1; download=2; total=3; expire=4"
            val info = connection.getHeaderField("subscription-userinfo").orEmpty().split(';')
                .mapNotNull { it.split('=', limit = 2).takeIf { kv -> kv.size == 2 } }
                .associate { (key, value) -> key.trim() to value.trim().toLongOrNull() }
            // With the header "total=abc; expire=5", total parses to null and keeps the row's old
            // value, while expire becomes 5. With no header, splitting "" yields one part without
            // '=', so the map is empty and every field stays as it was.
            return profile.copy(
                upload = info["upload"] ?: profile.upload,
                download = info["download"] ?: profile.download,
                total = info["total"] ?: profile.total,
                expire = info["expire"] ?: profile.expire,
            )
        } finally {
            // Runs on success and failure alike.
            connection.disconnect()
        }
    }

    private fun broadcast(action: String, uuid: UUID) {
        // Receivers read the profile id from EXTRA_UUID as a string.
        val intent = Intent(action).setPackage(context.packageName).putExtra(Intents.EXTRA_UUID, uuid.toString())
        context.sendBroadcast(intent, Permissions.RECEIVE_SELF_BROADCASTS)
    }
}
