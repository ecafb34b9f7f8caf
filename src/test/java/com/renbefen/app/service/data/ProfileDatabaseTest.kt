/*
 * Tests the Room database of imported profiles in two ways: directly through its DAO, and through
 * a profile update made over RemoteService's binder. Each test instance opens the database file
 * "profiles" and closes it, along with the loopback listeners, in tearDown. imported builds a row
 * with a random UUID, the name "home" and fixed numbers, so comparisons by copy show only the
 * fields a step changed. The update test relies on the service reading the same database the test
 * writes.
 */
package com.renbefen.app.service.data

import android.content.Intent
import androidx.room.Room
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.service.Listeners
import com.renbefen.app.service.RemoteService
import com.renbefen.app.service.model.Profile
import com.renbefen.app.service.remote.IRemoteServiceProxy
import com.renbefen.app.service.util.processingDir
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A8: the Room database of imported profiles, and a profile update through IProfileManager. */
@RunWith(RobolectricTestRunner::class)
class ProfileDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val database = Room.databaseBuilder(context, Database::class.java, "profiles").build()
    private val dao = database.openImportedDao()
    private val listeners = Listeners()

    @After
    fun tearDown() {
        database.close()
        listeners.close()
    }

    private fun imported(type: Profile.Type, source: String) =
        Imported(UUID.randomUUID(), "home", type, source, 3_600_000, 0, 0, 0, 0, 1_700_000_000_000)

    @Test
    fun importedProfileIsStoredReadUpdatedAndRemoved() = runBlocking {
        val profile = imported(Profile.Type.Url, "http://127.0.0.1/sub")
        // insert returns a positive row id.
        assertTrue(dao.insert(profile) > 0)

        assertEquals(profile, dao.queryByUUID(profile.uuid))
        assertEquals(listOf(profile.uuid), dao.queryAllUUIDs())
        assertTrue(dao.exists(profile.uuid))

        // update replaces the row matched by uuid, so the name and total changes both read back.
        dao.update(profile.copy(name = "work", total = 42))
        assertEquals(profile.copy(name = "work", total = 42), dao.queryByUUID(profile.uuid))

        // After remove, queryByUUID returns null and exists is false.
        dao.remove(profile.uuid)
        assertNull(dao.queryByUUID(profile.uuid))
        assertFalse(dao.exists(profile.uuid))
    }

    @Test
    fun profileUpdateFetchesTheSourceAndStoresWhatItReports() = runBlocking {
        // Header values 10, 20, 300 and 1 800 000 000 should appear unchanged on the row after the
        // update.
        val url = listeners.http("/sub", "mode: global\n", mapOf("subscription-userinfo" to "upload=10; download=20; total=300; expire=1800000000"))
        val profile = imported(Profile.Type.Url, url)
        dao.insert(profile)
        val binder = Robolectric.buildService(RemoteService::class.java).create().get().onBind(Intent())
        val profiles = IRemoteServiceProxy(binder).profile()

        // The update writes the fetched body to the profile's config.yaml, stores the header
        // numbers and broadcasts completion.
        profiles.update(profile.uuid)

        assertEquals("mode: global\n", context.processingDir.resolve("${profile.uuid}/config.yaml").readText())
        assertEquals(profile.copy(upload = 10, download = 20, total = 300, expire = 1_800_000_000), dao.queryByUUID(profile.uuid))
        assertEquals(Intents.ACTION_PROFILE_UPDATE_COMPLETED, shadowOf(context).broadcastIntents.last().action)

        val missing = UUID.randomUUID()
        // An unknown UUID fails with "profile not found: <uuid>" and broadcasts
        // ACTION_PROFILE_UPDATE_FAILED.
        val error = runCatching { profiles.update(missing) }.exceptionOrNull()
        assertEquals("profile not found: $missing", error?.message)
        assertEquals(Intents.ACTION_PROFILE_UPDATE_FAILED, shadowOf(context).broadcastIntents.last().action)
    }
}
