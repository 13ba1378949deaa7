package com.htc.vr

/**
 * Every field defaults to zero, which gives the no-arg constructor BundleHelper needs.
 */
data class VRRawCameraInfo(
        var imgType: Int = 0,
        var imgFormat: Int = 0,
        var imgWidth: Int = 0,
        var imgHeight: Int = 0,
        var imgSize: Int = 0) {
    companion object
}
