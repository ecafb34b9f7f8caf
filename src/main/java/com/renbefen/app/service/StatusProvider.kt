package com.renbefen.app.service

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

/**
 * Answers "currentProfile" with the running profile's name; with the proxy service stopped the
 * bundle holds no name. The service keeps the two values below up to date.
 */
class StatusProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return when (method) {
            "currentProfile" -> Bundle().apply {
                if (serviceRunning) putString("name", currentProfile)
            }
            else -> super.call(method, arg, extras)
        }
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        @Volatile
        var serviceRunning = false

        @Volatile
        var currentProfile: String? = null
    }
}
