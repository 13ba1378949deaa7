/*
 * Adds Bundle conversion to VRCameraInfo and VRRawCameraInfo through BundleHelper; fromBundle
 * returns a default-constructed instance when the bundle is null.
 */
package com.htc.vr.ext

import android.os.Bundle
import com.htc.vr.VRCameraInfo
import com.htc.vr.VRRawCameraInfo
import com.htc.vr.core.BundleHelper

fun VRCameraInfo.toBundle(): Bundle = BundleHelper.serialize(this)
fun VRCameraInfo.Companion.fromBundle(bundle: Bundle?): VRCameraInfo {
    // The cast throws ClassCastException if deserialize yields another type.
    return bundle?.let { BundleHelper.deserialize(it, VRCameraInfo::class.java) as VRCameraInfo } ?: VRCameraInfo()
}

fun VRRawCameraInfo.toBundle(): Bundle = BundleHelper.serialize(this)
fun VRRawCameraInfo.Companion.fromBundle(bundle: Bundle?): VRRawCameraInfo {
    return bundle?.let { BundleHelper.deserialize(it, VRRawCameraInfo::class.java) as VRRawCameraInfo } ?: VRRawCameraInfo()
}
