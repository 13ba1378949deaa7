/*
 * Presents an Activity whose application context, info, assets and resources come from
 * mApplicationContext, while its layout inflater and theme are built lazily from the host
 * activity's base context. Set proxy before the first layout-inflater request, because the
 * inflater is bound to it.
 */
package com.htc.vr.client

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.LayoutInflater

internal class ModuleActivity(
    private val mApplicationContext: Context,
    private val mActivity: Activity
) : Activity() {

    internal lateinit var proxy: Activity

    override fun getApplicationContext(): Context {
        return mApplicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo {
        return mApplicationContext.applicationInfo
    }

    override fun getAssets(): AssetManager {
        return mApplicationContext.assets
    }

    override fun getClassLoader(): ClassLoader? {
        return javaClass.classLoader
    }

    override fun getResources():        Resources {
        return mApplicationContext.resources
    }

    override fun getSystemService(name: String): Any? {
        return when (name) {
            Context.LAYOUT_INFLATER_SERVICE -> mInflater
            else -> super.getSystemService(name)
        }
    }

    override fun getTheme(): Resources.Theme {
        return mTheme
    }
    
    /**
     * Clones the host inflater into proxy, so inflated views get proxy as their context; if proxy
     * is still unset here, reading it throws.
     */
    private val mInflater by lazy {
        LayoutInflater.from(mActivity.baseContext).cloneInContext(proxy)
    }
    
    /**
     * Theme from this object's resources, seeded with the host theme's attributes when the host
     * has one.
     */
    private val mTheme by lazy {
        resources.newTheme().apply {
            mActivity.baseContext.theme?.let {
                setTo(it)
            }
        }
    }

}
