// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), as the
// Firebase Messaging stand-in returns it; only the members CrispNotificationClient calls.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The result of an asynchronous operation, completed through a {@link TaskCompletionSource}.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /**
     * @throws IllegalStateException when the task is not complete or failed.
     */
    public abstract TResult getResult();

    @Nullable
    public abstract Exception getException();

    /**
     * Runs the listener once the task completes (at once when it already has).
     */
    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);
}
