package com.htc.vr

/**
 * The pose defaults to null and timestamp to 0.
 */
data class MotionTracking(
        var pose: Pose? = null,
        var timestamp: Long = 0) {
}
