/*
 * A HandPoseState subtype holding pinch strength, origin, direction and finger, each with a
 * default.
 */
package com.htc.vr.hand

import com.htc.vr.Vector3

data class HandPinchState(
    var strength: Float = 0f,
    var origin: Vector3 = Vector3.identity,
    var direction: Vector3 = Vector3.identity,
    var finger: FingerType = FingerType.Index
) : HandPoseState()
