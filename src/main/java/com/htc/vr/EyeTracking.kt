/*
 * Groups left, right and combined eye data with a timestamp that defaults to 0.
 */
package com.htc.vr

data class EyeTracking(
        var left: SingleEyeTracking? = null,
        var right: SingleEyeTracking? = null,
        var combined: CombinedEyeTracking? = null,

        var timestamp: Long = 0
) {
}
