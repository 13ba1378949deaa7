/*
 * Presents an Application backed by a module APK: a copy of the host's ApplicationInfo is pointed
 * at client-module.apk in moduleDir, and Resources loaded for that info serve both getResources
 * and getAssets. attachProxyApplicationContext must run before getApplicationContext, or the
 * lateinit field throws.
 */
package com.htc.vr.client

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Parcel
import java.io.File

internal class ModuleApplication(applicationContext: Context, moduleDir: File) : Application() {

    fun attachProxyApplicationContext(proxyApplicationContext: Context) {
        mProxyApplicationContext = proxyApplicationContext
    }
    
    private lateinit var mProxyApplicationContext: Context

    /**
     * Declared before mResources on purpose: properties initialise in declaration order and
     * cookResources reads this one.
     */
    private val mApplicationInfo: ApplicationInfo = cookApplicationInfo(applicationContext, moduleDir)
    private val mResources: Resources = cookResources(applicationContext)

    private fun cookApplicationInfo(applicationContext: Context, moduleDir: File): ApplicationInfo {
        val applicationInfo = applicationContext.applicationInfo.let { cloneApplicationInfo(it) }
        return applicationInfo.apply {
            File(moduleDir, "client-module.apk").let {
                sourceDir = it.absolutePath
                publicSourceDir = it.absolutePath
            }
        }
    }

    // Copies the info through a Parcel so the original stays untouched
    private fun cloneApplicationInfo(applicationInfo: ApplicationInfo): ApplicationInfo {
        return Parcel.obtain()
            .let {
                applicationInfo.writeToParcel(it, 0)
                // Writing leaves the position at the end; rewinding lets createFromParcel read
                // from the start.
                it.setDataPosition(0)
                val applicationInfo = ApplicationInfo.CREATOR.createFromParcel(it)
                // Recycled only after reading, since the parcel goes back to a shared pool.
                it.recycle()
                applicationInfo
            }
    }

    private fun cookResources(applicationContext: Context): Resources {
        val packageManager = applicationContext.packageManager
        // Resources load from the rewritten sourceDir, so lookups hit the module APK rather than
        // the host package.
        return packageManager.getResourcesForApplication(mApplicationInfo)
    }

    override fun getApplicationContext(): Context {
        return mProxyApplicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo {
        return mApplicationInfo
    }

    override fun getAssets(): AssetManager {
        return mResources.assets
    }

    override fun getClassLoader(): ClassLoader? {
        return javaClass.classLoader
    }

    override fun getResources(): Resources {
        return mResources
    }

}
