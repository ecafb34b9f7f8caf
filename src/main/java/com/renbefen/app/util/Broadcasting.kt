package com.renbefen.app.util

import android.content.Context
import android.content.Intent
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.core.util.common.constants.Permissions
import java.util.UUID

/** Sends one of the Intents actions to the app's own receivers only. */
fun Context.sendBroadcastSelf(intent: Intent) {
    sendBroadcast(intent.setPackage(packageName), Permissions.RECEIVE_SELF_BROADCASTS)
}

fun sendProfileChanged(context: Context, uuid: UUID) {
    context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_CHANGED).putExtra(Intents.EXTRA_UUID, uuid.toString()))
}
