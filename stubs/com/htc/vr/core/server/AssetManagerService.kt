// Stand-in for the VR server's asset manager: lists and opens the files under the folder the
// caller gives.
package com.htc.vr.core.server

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import com.htc.vr.core.IVRAssetManager
import com.htc.vr.core.Logger
import java.io.File

class AssetManagerService(private val root: File) : IVRAssetManager.Stub() {
    override fun list(path: String): Array<String> {
        Logger.d("[AssetManagerService] list $path")
        return File(root, path).list()?.sorted()?.toTypedArray() ?: arrayOf()
    }

    override fun open(fileName: String): AssetFileDescriptor? {
        Logger.d("[AssetManagerService] open $fileName")
        val file = File(root, fileName).takeIf { it.isFile } ?: return null
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }
}
