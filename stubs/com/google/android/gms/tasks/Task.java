/*
 * Stand-in for the push service (Firebase Cloud Messaging), which needs Google's servers and
 * Play services: a finished task with its result, handed to its listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T ergebnis;
    private final Exception fehler;

    public Task(T ergebnis, Exception fehler) {
        this.ergebnis = ergebnis;
        this.fehler = fehler;
    }

    public boolean isSuccessful() {
        return fehler == null;
    }

    public T getResult() {
        return ergebnis;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> zuhoerer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                zuhoerer.onComplete(Task.this);
            }
        });
        return this;
    }
}
