/*
 * Writes error messages to Logcat at error level under the caller's tag.
 */
package com.norvario.core.error

import android.util.Log

object OCVLog {
    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
