package com.renbefen.app.remote;

import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Resource$get$2$1 implements Function1 {
    public final Resource$get$2$callback$1 $callback;
    public final Resource this$0;

    public Resource$get$2$1(Resource decoder, Resource$get$2$callback$1 callback) {
        this.this$0 = decoder;
        this.$callback = callback;
    }

    // Removes the callback from the resource's pending set
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Resource decoder = this.this$0;
        Resource$get$2$callback$1 callback = this.$callback;
        // Locks the resource so that this removal does not interleave with other access to its
        // callbacks set. Removing a callback that is already gone does nothing.
        synchronized (decoder) {
            ((LinkedHashSet) decoder.callbacks).remove(callback);
        }
        return Unit.INSTANCE;
    }
}
