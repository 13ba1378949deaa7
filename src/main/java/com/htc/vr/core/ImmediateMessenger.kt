/*
 * Wraps an IImmediateMessenger proxy for sending, and create builds local stubs that forward each
 * incoming send to a callback.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.RemoteException

/**
 * Simple wrapper of IImmediateMessenger
 */
class ImmediateMessenger(val binder: IImmediateMessenger) {
    fun send(resultCode: Int, resultData: Bundle?) {
        try {
            // A RemoteException from a dead remote is dropped, so the call does nothing.
            binder.send(resultCode, resultData)
        } catch (e: RemoteException) {
        }
    }

    companion object {
        fun create(callback: (code: Int, data: Bundle?) -> Unit): IImmediateMessenger {
            return object : IImmediateMessenger.Stub() {
                override fun send(code: Int, data: Bundle?) {
                    callback(code, data)
                }
            }
        }
    }
}
