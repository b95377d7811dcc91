// Stand-in for Play services' Task: complete when made, so a listener runs at once.
package com.google.android.gms.tasks

class Task<T>(val result: T?, val exception: Exception? = null) {

    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        // Runs at once on the caller's thread; Play services calls such listeners on the main
        // thread.
        listener(this)
        return this
    }
}
