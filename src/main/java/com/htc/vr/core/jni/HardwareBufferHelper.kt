/*
 * Exposes a native test routine taking a HardwareBuffer and texture ID, loading vrcore and
 * initializing it natively on first use.
 */
package com.htc.vr.core.jni

import android.hardware.HardwareBuffer

object HardwareBufferHelper
{
    init
    {
        System.loadLibrary("vrcore")
        nInit()
    }

    @JvmStatic
    external fun test(hardwareBuffer: HardwareBuffer, textureID: Int)

    @JvmStatic
    private external fun nInit()
}
