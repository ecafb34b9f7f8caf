// Stand-in for Google Play services' TaskCompletionSource (play-services-tasks): completes the
// Task given out by the Firebase Messaging stand-in.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final CompletableTask task = new CompletableTask();

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(@NonNull Exception exception) {
        task.complete(null, exception);
    }

    private final class CompletableTask extends Task<TResult> {
        private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        void complete(TResult result, Exception exception) {
            List<OnCompleteListener<TResult>> toRun;
            synchronized (this) {
                if (complete) throw new IllegalStateException("Task is already complete");
                this.complete = true;
                this.result = result;
                this.exception = exception;
                toRun = new ArrayList<>(listeners);
                listeners.clear();
            }
            // Listeners run synchronously on the thread that completes the task, unlike Play
            // services, which calls listeners added without an executor on the main thread.
            for (OnCompleteListener<TResult> listener : toRun) listener.onComplete(this);
        }

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            // A failed task throws IllegalStateException in this stub, whereas the real getResult
            // throws RuntimeExecutionException.
            if (exception != null) throw new IllegalStateException(exception);
            return result;
        }

        @Nullable
        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @NonNull
        @Override
        public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
            synchronized (this) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            listener.onComplete(this);
            return this;
        }
    }
}
