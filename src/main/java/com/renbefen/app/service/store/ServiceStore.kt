/*
 * Reads and writes the service's settings in the private "service" preferences. Each getter reads
 * the stored value on every access, and each setter writes with apply, which updates memory at
 * once and saves to disk later.
 */
package com.renbefen.app.service.store

import android.content.Context
import com.renbefen.app.service.model.AccessControlMode
import java.util.UUID

/** Settings the service runs with, kept in the app's "service" preferences. */
class ServiceStore(context: Context) {
    private val prefs = context.getSharedPreferences("service", Context.MODE_PRIVATE)

    /**
     * Setting null stores null, which SharedPreferences treats as removing the key. A stored
     * string that is not a UUID makes the getter throw.
     */
    var activeProfile: UUID?
        get() = prefs.getString("active_profile", null)?.let(UUID::fromString)
        set(value) = prefs.edit().putString("active_profile", value?.toString()).apply()

    /** The mode as the UI sent it ("global", "rule"...). */
    var mode: String
        get() = prefs.getString("mode", "")!!
        set(value) = prefs.edit().putString("mode", value).apply()

    /**
     * Reads as an empty string when nothing is stored.
     */
    var groupName: String
        get() = prefs.getString("group_name", "")!!
        set(value) = prefs.edit().putString("group_name", value).apply()

    var proxyName: String
        get() = prefs.getString("proxy_name", "")!!
        set(value) = prefs.edit().putString("proxy_name", value).apply()

    /**
     * An absent key reads as AcceptAll. A stored name that is not an enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    var accessControlMode: AccessControlMode
        get() = AccessControlMode.valueOf(prefs.getString("access_control_mode", AccessControlMode.AcceptAll.name)!!)
        set(value) = prefs.edit().putString("access_control_mode", value.name).apply()

    /**
     * The copy matters because the set that getStringSet returns must not be modified.
     */
    var accessControlPackages: Set<String>
        get() = prefs.getStringSet("access_control_packages", emptySet())!!.toSet()
        set(value) = prefs.edit().putStringSet("access_control_packages", value).apply()
}
