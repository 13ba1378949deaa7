/*
 * Collects the host's settings and an optional update request, then builds a MainClientModule that
 * reads them all in its constructor.
 */
package com.htc.vr.client

import android.content.Context
import com.htc.vr.client.abi.ClientModule
import com.htc.vr.client.abi.ClientModuleBuilder
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlin.properties.Delegates

class MainClientModuleBuilder : ClientModuleBuilder {

    /**
     * All four settings must be set before build(), because reading the notNull delegate or a
     * lateinit property before assignment throws.
     */
    internal var hostVersionCode: Int by Delegates.notNull<Int>()

    internal lateinit var hostVersionName: String

    internal lateinit var moduleDir: File

    internal lateinit var applicationContext: Context

    internal var updateRequest: MainClientModule.UpdateRequest? = null

    override fun setHostVersionCode(hostVersionCode: Int) {
        this.hostVersionCode = hostVersionCode
    }

    override fun setHostVersionName(hostVersionName: String) {
        this.hostVersionName = hostVersionName
    }

    override fun setModuleDir(moduleDir: File) {
        this.moduleDir = moduleDir
    }

    override fun setApplicationContext(applicationContext: Context) {
        this.applicationContext = applicationContext
    }

    /**
     * Records the request so that build() passes it on, and returns the stored future. A later
     * call replaces the earlier request, and this class never completes the earlier future.
     */
    override fun requestUpdateAsync(moduleUpdateDir: File): CompletableFuture<Boolean> {
        val future = CompletableFuture<Boolean>()
        updateRequest = MainClientModule.UpdateRequest(moduleUpdateDir, future)
        return future
    }

    override fun build(): ClientModule {
        return MainClientModule(this)
    }
}
