package com.htc.vr

/**
 * offset defaults to a new Vector3 per instance, not null; manufacturerName defaults to null.
 */
data class EyeConfig(
        // manufacturer name
        var manufacturerName: String? = null,
        // the eye tracking offset
        var offset: Vector3? = Vector3()) {
}
