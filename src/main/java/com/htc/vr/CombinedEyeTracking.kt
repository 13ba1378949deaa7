package com.htc.vr

/**
 * Both fields default to null, so callers must null-check before using the gaze ray.
 */
data class CombinedEyeTracking(
        // Construct a 3D position (x, y, z)
        // gazeOrigin represents the combined (both eyes) origin point of the eye tracking gaze ray.
        var gazeOrigin: Vector3? = null,

        // Construct a unit 3D direction (x, y, z)
        // gazeDirectionNormalized represents the combined (both eyes) unit direction vector
        // of the eye tracking gaze ray.
        var gazeDirectionNormalized: Vector3? = null) {
}
