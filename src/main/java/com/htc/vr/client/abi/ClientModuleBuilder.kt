/*
 * The setters configure the builder before build() produces the module; VRActivity calls all four
 * setters, then build(), then starts the module.
 */
package com.htc.vr.client.abi

import android.content.Context
import java.io.File
import java.util.concurrent.CompletableFuture

/** Builds the client module for the host app. */
interface ClientModuleBuilder {
    fun setHostVersionCode(hostVersionCode: Int)

    fun setHostVersionName(hostVersionName: String)

    fun setModuleDir(moduleDir: File)

    fun setApplicationContext(applicationContext: Context)

    fun requestUpdateAsync(moduleUpdateDir: File): CompletableFuture<Boolean>

    fun build(): ClientModule
}
