/*
 * Each method passes its message, and the throwable where given, straight to the core logger
 * unchanged.
 */
package com.htc.vr.client

/**
 * The client package's name for com.htc.vr.core.Logger.
 */
object Logger {
    fun d(msg: String) = com.htc.vr.core.Logger.d(msg)

    fun i(msg: String) = com.htc.vr.core.Logger.i(msg)

    fun w(msg: String) = com.htc.vr.core.Logger.w(msg)

    fun e(msg: String) = com.htc.vr.core.Logger.e(msg)

    fun e(msg: String, tr: Throwable) = com.htc.vr.core.Logger.e(msg, tr)
}
