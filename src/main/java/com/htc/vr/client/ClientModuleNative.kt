package com.htc.vr.client

/** Native side of the client module. */
object ClientModuleNative {
    /** Loads the library with the given file name and returns its handle. */
    @JvmStatic
    external fun loadLibrary(name: String): Long
}
