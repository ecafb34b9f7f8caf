/*
 * Wraps a coroutine continuation as one pending entry in a Resource's callbacks set;
 * ResourceCancellation removes that entry again.
 */
package com.renbefen.app.remote;

import kotlinx.coroutines.CancellableContinuation;

public final class ResourceCallback {
    public final CancellableContinuation continuation;

    public ResourceCallback(CancellableContinuation continuation) {
        this.continuation = continuation;
    }
}
