/*
 * Wraps android.util.Log with five level methods that write only while DEBUGLOG is true. Because
 * DEBUGLOG is false, every call does nothing. When enabled, a null message is logged as Unknown
 * Error.
 */
package com.norbefen.pro

object Log {
    /**
     * One switch for all five methods.
     */
    private val DEBUGLOG = false
    private val unknown_error = "Unknown Error"

    fun i(tag: String?, message: String?) {
        if (DEBUGLOG)
            android.util.Log.i(tag, message ?: unknown_error)
    }
    fun e(tag: String?, message: String?){
        if (DEBUGLOG)
            android.util.Log.e(tag, message ?: unknown_error)
    }
    fun d(tag: String?, message: String?){
        if (DEBUGLOG)
            android.util.Log.d(tag, message ?: unknown_error)
    }
    fun v(tag: String?, message: String?){
        if (DEBUGLOG)
            android.util.Log.v(tag, message ?: unknown_error)
    }
    fun w(tag: String?, message: String?){
        if (DEBUGLOG)
            android.util.Log.w(tag, message ?: unknown_error)
    }

}
