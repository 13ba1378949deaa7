package com.htc.vr.client.abi

import android.app.Activity
import java.util.concurrent.CompletableFuture

/** The client module as the host app sees it. */
interface ClientModule {
    val versionCode: Int
    val versionName: String

    fun startAsync(): CompletableFuture<Boolean>

    fun loadNativeRuntime(): Long

    fun createActivityDelegate(activity: Activity): ActivityDelegate
}
