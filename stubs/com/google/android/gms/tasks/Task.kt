// Stand-in for the Play services Tasks API (not served by any registry here): every task is
// already complete when it is handed out, so listeners run at once on the caller's thread.
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    /** The value of a successful task; reading it from a failed task throws, carrying the cause. */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = if (exception == null) value as T else throw IllegalStateException("Task failed", exception)

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    /** The activity only scopes the listener's lifetime; the task is complete, so it runs now. */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> =
        addOnCompleteListener(listener)
}

object Tasks {
    fun <T> forResult(value: T): Task<T> = Task(value, null)

    fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
}
