/*
 * One hand's joint poses keyed by name, with a confidence and a pose that may be null.
 */
package com.htc.vr.hand

data class HandSkeleton(
        val joint: MutableMap<JointName, JointPose> = mutableMapOf(),
        var confidence: Float = 0f,
        var pose: HandPoseState? = null)
