/*
 * Pairs an optional position with an optional quaternion; both default to null.
 */
package com.htc.vr

data class Pose(var position: Vector3? = null, var quaternion: Quaternion? = null) {
}
