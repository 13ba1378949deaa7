package com.htc.vr

/**
 * One eye's gaze ray; both fields default to null, like CombinedEyeTracking.
 */
data class SingleEyeTracking(
        var gazeOrigin: Vector3? = null,
        var gazeDirectionNormalized: Vector3? = null) {
}
