package com.renbefen.app.remote;

import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Has no equals override, so removal from a set matches this exact instance.
 */
public final class Resource$get$2$callback$1 {
    public final CancellableContinuationImpl $ctx;

    public Resource$get$2$callback$1(CancellableContinuationImpl cancellableContinuationImpl) {
        this.$ctx = cancellableContinuationImpl;
    }
}
