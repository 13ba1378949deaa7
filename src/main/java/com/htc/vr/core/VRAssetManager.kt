/*
 * Wraps an IVRAssetManager binder for listing and opening assets, logging each call; a
 * RemoteException is logged and becomes an empty array or null.
 */
package com.htc.vr.core

import android.os.RemoteException
import android.util.Log
import java.io.InputStream

class VRAssetManager(private val mBinder: IVRAssetManager) {

    fun list(path: String): Array<String> {
        return try {
            Log.d("VRCORE", "call IVRAssetManager::list")
            mBinder.list(path)
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            arrayOf()
        }
    }

    fun open(fileName: String): InputStream? {
        return try {
            Log.d("VRCORE", "call IVRAssetManager::open")
            // Also null when the binder returns no descriptor.
            mBinder.open(fileName)?.createInputStream()
        } catch (ex: RemoteException) {
            Log.w("VRCORE", "remote is dead", ex)
            null
        }
    }
}
