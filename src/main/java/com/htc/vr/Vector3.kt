/*
 * Mutable x, y, z float vector; identity returns a fresh all-zero vector per read.
 */
package com.htc.vr

data class Vector3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    companion object {
        @JvmStatic
        val identity: Vector3
            get() {
                return Vector3(0f, 0f, 0f)
            }
    }
}
