/*
 * One hand's joint poses with confidence, a validity flag and optional pinch state.
 */
package com.htc.vr.hand

import com.htc.vr.Pose

data class HandJointData(
        var isValidPose: Boolean = false,
        var confidence: Float = 0f,
        var joints: MutableList<Pose> = ArrayList(),
        var pinch: HandPoseState? = null
)
