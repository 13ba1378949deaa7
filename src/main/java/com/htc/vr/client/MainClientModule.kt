/*
 * Builds the client module from the builder's settings, and wraps the host application context and
 * each host activity in proxies that send calls to module objects first. Start-up runs once,
 * through ClientModuleUpdater, and its shared future yields true only when no update was
 * installed. The native runtime loads only after that future has completed with true, and an
 * activity delegate whose start result is false relaunches its activity and ends the process.
 */
package com.htc.vr.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process
import com.htc.vr.client.abi.ActivityDelegate
import com.htc.vr.client.abi.ClientModule
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainClientModule(builder: MainClientModuleBuilder) : ClientModule {

    /**
     * Must stay above config, because property initializers run in order and buildProxyApplication
     * reads this field while config is being built.
     */
    private val mProxyFactory: ProxyFactory = ProxyFactory(File(builder.moduleDir, "dexopt"))

    internal val config = Config(
        hostVersionCode = builder.hostVersionCode,
        hostVersionName = builder.hostVersionName,
        moduleDir = builder.moduleDir,
        applicationContext = buildProxyApplication(
            builder.applicationContext,
            builder.moduleDir
        ),
        updateRequest = builder.updateRequest
    )

    /**
     * Holds the builder's values, except that applicationContext is the proxy context, not the
     * host one.
     */
    data class Config(
        val hostVersionCode: Int,
        val hostVersionName: String,
        val moduleDir: File,
        val applicationContext: Context,
        val updateRequest: UpdateRequest?
    )

    /**
     * Represents the request for updating the client module.
     */
    data class UpdateRequest(val updateDir: File, val future: CompletableFuture<Boolean>)

    init {
        Logger.i("MainClientModule: config=$config")
    }

    override val versionCode: Int
        get() = 3099046
    override val versionName: String
        get() = "3.99.46"

    /**
     * Lazy, so the updater runs once, on the first call to startAsync, loadNativeRuntime or
     * createActivityDelegate, and every later caller shares this future.
     */
    private val moduleStart: CompletableFuture<Boolean> by lazy {
        Logger.d("MainClientModule: start")

        ClientModuleUpdater(config)
            .updateAsync()
            .thenApply { updated: Boolean ->
                if (updated) {
                    Logger.i("MainClientModule update installed, restart PIT=${Process.myPid()}")
                }
                // Inverted so true means ready: an installed update (true) yields false, which
                // makes createActivityDelegate restart the process.
                !updated
            }
    }

    override fun startAsync() = moduleStart

    override fun loadNativeRuntime(): Long {
        // getNow(false) treats a pending start as not ready, so this throws IllegalStateException
        // unless the start has already completed with true.
        check(moduleStart.getNow(false))
        Logger.i("MainClientModule loadNativeRuntime")
        return ClientModuleNative.loadLibrary("libwvr_runtime.so")
    }

    private fun buildProxyActivity(activity: Activity): Activity {
        val moduleActivity = ModuleActivity(
            config.applicationContext, activity
        )
        // Calls go to the module activity first, the host activity handles the rest
        val moduleProxy = mProxyFactory.create<Activity>(moduleActivity, activity).also {
            moduleActivity.proxy = it
        }

        return moduleProxy
    }

    override fun createActivityDelegate(activity: Activity): ActivityDelegate {
        // The delegate is returned at once without waiting, and if the start future fails
        // exceptionally this callback does not run.
        moduleStart.thenAccept { ready ->
            Logger.i("MainClientModule module ready = $ready")
            if (!ready) {
                // Restart the activity in a fresh task and kill this process
                CoroutineScope(Dispatchers.Main).launch {
                    val intent = activity.intent
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                    activity.startActivity(intent)
                    activity.finish()
                    // Terminates the process right after requesting the relaunch, since finish()
                    // alone would leave it running.
                    System.exit(0)
                }
            }
        }

        return MainActivityDelegate(this, buildProxyActivity(activity))
    }

    /**
     * The module application is given its own proxy, so it refers to the same proxied context that
     * config exposes.
     */
    private fun buildProxyApplication(
        hostApplicationContext: Context,
        moduleDir: File
    ): Context {
        val moduleApplication = ModuleApplication(hostApplicationContext, moduleDir)
        val moduleContext = mProxyFactory.create<Context>(
            moduleApplication,
            hostApplicationContext
        )
        moduleApplication.attachProxyApplicationContext(moduleContext)
        return moduleContext
    }
}
