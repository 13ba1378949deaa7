/*
 * Lets native code allocate shared memory and receive its native handle.
 */
package com.htc.vr.core.jni

internal class NativeMemoryModule {

    fun allocate(size: Int, name: String?): Long =
        SharedMemory.createNative(size.toLong(), name)
}
