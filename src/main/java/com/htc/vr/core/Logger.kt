package com.htc.vr.core

import android.util.Log

/**
 * Every message carries its own "[Class]" prefix, so one tag serves all callers.
 */
object Logger {
    private const val TAG = "VRCORE"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(msg: String, tr: Throwable) {
        Log.e(TAG, msg, tr)
    }
}
