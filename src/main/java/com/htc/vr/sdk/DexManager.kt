/*
 * Turns dex files from the VR asset manager into class loaders and caches one per asset path. A
 * miss copies the asset to filesDir under the same relative path and builds a DexClassLoader with
 * cacheDir/dexopt as its output directory, parented on this class's loader.
 */
package com.htc.vr.sdk

import android.content.Context
import android.util.Log

import com.htc.vr.core.VRAssetManager

import dalvik.system.DexClassLoader

import java.io.File
import java.io.FileOutputStream

import kotlin.io.copyTo

class DexManager(private val mContext: Context, private val mAssetManager: VRAssetManager) {

    private val mMap = mutableMapOf<String, DexClassLoader>()

    fun load(path: String): DexClassLoader? {
        // Only non-null loaders are stored, so a path that failed is tried again on every call.
        return mMap[path] ?: createClassLoader(path)?.also { classLoader -> mMap[path] = classLoader }
    }

    private fun createClassLoader(path: String): DexClassLoader? {
        mAssetManager.open(path)?.use { input ->
            val outputFile = File(mContext.filesDir, path)
            val outputDir = File(mContext.cacheDir, "dexopt").also { it.mkdirs() }
            val outputStream = try {
                outputFile.parentFile.mkdirs()
                FileOutputStream(outputFile)
            } catch (ex: Exception) {
                Log.e("VRCORE", "failed to create output file: $path", ex)
                // Returning from inside use still closes the asset input stream.
                return null
            }
            outputStream.use { output -> input.copyTo(output) }
            return DexClassLoader(outputFile.absolutePath, outputDir.absolutePath,
                    null, this::class.java.classLoader)
        }
        // Reached when the asset manager returns no stream for path.
        return null
    }

}
