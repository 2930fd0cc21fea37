/*
 * Stand-in for the push service (Firebase Cloud Messaging): the listener of a finished task.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
