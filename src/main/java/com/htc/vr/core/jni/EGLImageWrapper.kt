/*
 * Wraps a native EGL image built from a HardwareBuffer for an EGL display and context, as an
 * EGLObjectHandle. The first use of the class loads the vrcore library and runs native setup
 * before any create call. create passes the raw display and context handles to native code and
 * rejects a zero result.
 */
package com.htc.vr.core.jni

import android.hardware.HardwareBuffer
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLObjectHandle

class EGLImageWrapper private constructor(handle: Long) : EGLObjectHandle(handle)
{
    companion object
    {
        init
        {
            System.loadLibrary("vrcore")
            nInit()
        }

        @JvmStatic
        private external fun nInit()

        @JvmStatic
        private external fun nCreate(
            display: Long,
            context: Long,
            hardwareBuffer: HardwareBuffer,
            preserve: Boolean
        ): Long

        fun create(
            display: EGLDisplay,
            context: EGLContext,
            hardwareBuffer: HardwareBuffer,
            preserve: Boolean = true
        ): EGLImageWrapper
        {
            val handle = nCreate(display.nativeHandle, context.nativeHandle, hardwareBuffer, preserve)
            // A zero handle means native creation failed, and check throws IllegalStateException.
            check(handle != 0L)
            return EGLImageWrapper(handle)
        }
    }
}
