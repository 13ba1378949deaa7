package com.htc.vr

/**
 * Identity is no rotation: x, y and z zero, w one.
 */
data class Quaternion(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 1f) {
    companion object {
        @JvmStatic
        val identity: Quaternion
            get() {
                // A new instance on every read, so callers may mutate it without affecting others.
                return Quaternion(0f, 0f, 0f, 1f)
            }
    }
}
