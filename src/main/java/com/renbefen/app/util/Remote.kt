/*
 * Two suspend helpers get a client from the remote service, either the Clash manager or the
 * profile manager. Each runs the caller's block with that client as receiver on the given
 * coroutine context, which is IO by default.
 */
package com.renbefen.app.util

import com.renbefen.app.remote.Remote
import com.renbefen.app.service.remote.IClashManager
import com.renbefen.app.service.remote.IProfileManager
import com.renbefen.app.service.remote.IRemoteService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/** Runs [block] against the remote Clash manager on [context]. */
suspend fun <T> withClash(
    context: CoroutineContext = Dispatchers.IO,
    block: suspend IClashManager.() -> T,
): T {
    val remote: IRemoteService = Remote.service.remoteService
    val client = remote.clash()
    // The client is fetched on the caller's context before the switch, so only the block runs on
    // the given context.
    return withContext(context) { client.block() }
}

/** Runs [block] against the remote profile manager on [context]. */
suspend fun <T> withProfile(
    context: CoroutineContext = Dispatchers.IO,
    block: suspend IProfileManager.() -> T,
): T {
    val remote: IRemoteService = Remote.service.remoteService
    val client = remote.profile()
    return withContext(context) { client.block() }
}
