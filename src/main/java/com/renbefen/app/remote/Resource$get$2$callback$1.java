package com.renbefen.app.remote;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Has no equals override, so removal from a set matches this exact instance.
 */
public final class Resource$get$2$callback$1 {
    public final CancellableContinuation $ctx;

    public Resource$get$2$callback$1(CancellableContinuation cancellableContinuationImpl) {
        this.$ctx = cancellableContinuationImpl;
    }
}
