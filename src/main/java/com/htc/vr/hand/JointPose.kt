/*
 * Holds one joint's position and rotation, either of which may be null.
 */
package com.htc.vr.hand

import com.htc.vr.Quaternion
import com.htc.vr.Vector3

data class JointPose(
    /**
     * Current position.
     */
    var position: Vector3?,
    /**
     * Current rotation.
     */
    var rotation: Quaternion?
)
