/*
 * Thin wrappers that send debug lines and exceptions with stack traces to Logcat.
 */
package com.selrezo.packersmovers.utilities

import android.util.Log

object ErrorLogger {
    fun logDebug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logException(e: Exception) {
        Log.e("ErrorLogger", e.message, e)
    }
}
