/*
 * Pushes process-wide setup into native code once. It copies a bundled asset into the code cache,
 * then gives native code the cache path, a device connector and a memory module, and dumps the
 * result.
 */
package com.htc.vr.core.jni

import android.content.Context
import java.io.File

internal object NativeCoreConfig {

    init {
        nInit()
    }

    private external fun nInit()

    private external fun nSetCodeCacheDir(dir: String)

    private external fun nSetDeviceConnector(module: NativeDeviceConnector)

    private external fun nSetMemoryModule(module: NativeMemoryModule)

    private external fun nDump()

    private var mPrepared = false

    fun prepare(context: Context) {
        // The flag is set before any work runs, so a later call returns early even if this one
        // threw.
        if (mPrepared) {
            return
        } else {
            mPrepared = true
        }

        context.assets.open("wavevr/legacy/vr_device_mirror_32").use { src ->
            val output = File(context.codeCacheDir, "wavevr/legacy/vr_device_mirror_32")
            output.parentFile.mkdirs()

            output.outputStream().use { dst ->
                src.copyTo(dst)
            }
        }

        nSetCodeCacheDir(context.codeCacheDir.canonicalPath)
        nSetDeviceConnector(NativeDeviceConnector(context))

        nSetMemoryModule(NativeMemoryModule())

        dump()
    }

    fun dump() {
        nDump()
    }
}
