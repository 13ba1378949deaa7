/*
 * Copies raw tracking records into the SDK's mutable data classes. Each converter writes into the
 * out object it is given and builds fresh Vector3, Quaternion, Pose and per-eye or per-hand
 * objects for nested members. Optional raw members map to null rather than to default values.
 */
package com.htc.vr.fbs

import com.htc.vr.CombinedEyeTracking
import com.htc.vr.EyeConfig
import com.htc.vr.EyeTracking
import com.htc.vr.MotionTracking
import com.htc.vr.Pose
import com.htc.vr.Quaternion
import com.htc.vr.SingleEyeTracking
import com.htc.vr.Vector3
import com.htc.vr.hand.FingerType
import com.htc.vr.hand.HandJointData
import com.htc.vr.hand.HandPinchState
import com.htc.vr.hand.HandTrackingData

/**
 * Returns out itself, so the converters below can pass a fresh Vector3 inline and use the result
 * directly.
 */
fun RawVector3.convertTo(out: Vector3): Vector3 {
    out.x = x()
    out.y = y()
    out.z = z()
    return out
}

fun RawQuaternion.convertTo(out: Quaternion): Quaternion {
    out.x = x()
    out.y = y()
    out.z = z()
    out.w = w()
    return out
}

private fun RawPose.convertTo(out: Pose): Pose {
    out.position = position().convertTo(Vector3())
    out.quaternion = rotation().convertTo(Quaternion())
    return out
}

/**
 * A top-level function rather than an extension; a missing raw pose leaves out.pose null while the
 * timestamp is still copied.
 */
fun convertTo(raw: RawMotionTracking, out: MotionTracking) {
    out.pose = raw.pose()?.convertTo(Pose())
    out.timestamp = raw.timestamp()
}

// An eye missing from the sample becomes null.
fun RawEyeTracking.convertTo(out: EyeTracking) {
    // Within a present eye, origin and direction are each null on their own when the raw record
    // lacks them.
    out.left = left()?.let { SingleEyeTracking(it.gazeOrigin()?.convertTo(Vector3()), it.gazeDirectionNormalized()?.convertTo(Vector3())) }
    out.right = right()?.let { SingleEyeTracking(it.gazeOrigin()?.convertTo(Vector3()), it.gazeDirectionNormalized()?.convertTo(Vector3())) }
    out.combined = combined()?.let { CombinedEyeTracking(it.gazeOrigin()?.convertTo(Vector3()), it.gazeDirectionNormalized()?.convertTo(Vector3())) }
    out.timestamp = timestamp()
}

fun RawEyeConfig.convertTo(out: EyeConfig) {
    out.manufacturerName = manufacturerName()
    out.offset = offset()?.convertTo(Vector3())
}

// A hand missing from the sample becomes null; each present hand gets new joint data.
fun RawHandTrackingData.convertTo(out: HandTrackingData) {
    out.right = right()?.convertTo(HandJointData())
    out.left = left()?.convertTo(HandJointData())
    out.timestamp = timestamp()
}

/**
 * Joints are appended to out.joints, not replaced, so out should be a fresh HandJointData, as the
 * caller passes.
 */
private fun RawHandJointData.convertTo(out: HandJointData): HandJointData {
    out.isValidPose = isValidPose()
    out.confidence = confidence()
    // One RawPose is passed to joints() for every index, and each result is converted into a new
    // Pose before the next call.
    val pose = RawPose()
    for (i in 0 until jointsLength()) {
        out.joints.add(joints(pose, i).convertTo(Pose()))
    }
    // A finger id that matches no FingerType falls back to Index, as in VRHandTracking.
    out.pinch = pinch()?.let {
        HandPinchState(it.strength(), it.origin().convertTo(Vector3()), it.direction().convertTo(Vector3()),
                FingerType.getByValue(it.finger()) ?: FingerType.Index)
    }
    return out
}
