package com.renbefen.app.remote;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResourceCancellation implements Function1 {
    public final ResourceCallback callback;
    public final Resource resource;

    public ResourceCancellation(Resource resource, ResourceCallback callback) {
        this.resource = resource;
        this.callback = callback;
    }

    // Removes the callback from the resource's pending set
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object cause) {
        // Locks the resource so that this removal does not interleave with other access to its
        // callbacks set. Removing a callback that is already gone does nothing.
        synchronized (this.resource) {
            this.resource.callbacks.remove(this.callback);
        }
        return Unit.INSTANCE;
    }
}
