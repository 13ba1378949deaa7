/*
 * Builds FlatBuffers messages by hand and checks that convertTo copies each into its data class:
 * motion tracking, eye tracking, eye config and hand tracking. The helpers build nested gaze and
 * pinch tables before their parent table starts, as FlatBuffers needs, while vectors and structs
 * are written inline. The tests also pin what happens to absent fields: a missing eye becomes
 * null, and a hand table with only a pinch keeps the defaults for its other fields.
 */
package com.htc.vr.fbs

import com.google.flatbuffers.FlatBufferBuilder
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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvertTest {
    /**
     * finish sets the root table, and dataBuffer then gives the buffer positioned at the finished
     * message for getRootAs.
     */
    private fun FlatBufferBuilder.done(root: Int) = apply { finish(root) }.dataBuffer()

    /**
     * ox becomes the origin's x and dx the direction's x; the direction's z is always 1.
     */
    private fun FlatBufferBuilder.gaze(ox: Float, dx: Float): Int {
        RawEyeGaze.startRawEyeGaze(this)
        RawEyeGaze.addGazeOrigin(this, RawVector3.createRawVector3(this, ox, 0f, 0f))
        RawEyeGaze.addGazeDirectionNormalized(this, RawVector3.createRawVector3(this, dx, 0f, 1f))
        return RawEyeGaze.endRawEyeGaze(this)
    }

    /**
     * Every pinch gets the same origin (1, 2, 3) and direction (0, 0, -1); only the strength and
     * finger differ.
     */
    private fun FlatBufferBuilder.pinch(strength: Float, finger: Int): Int {
        RawPinch.startRawPinch(this)
        RawPinch.addStrength(this, strength)
        RawPinch.addOrigin(this, RawVector3.createRawVector3(this, 1f, 2f, 3f))
        RawPinch.addDirection(this, RawVector3.createRawVector3(this, 0f, 0f, -1f))
        RawPinch.addFinger(this, finger)
        return RawPinch.endRawPinch(this)
    }

    @Test
    fun motionTrackingCopiesPoseAndTimestamp() {
        val b = FlatBufferBuilder()
        RawMotionTracking.startRawMotionTracking(b)
        // The seven floats are the position followed by the quaternion's x, y, z and w, as the
        // expected Pose shows.
        RawMotionTracking.addPose(b, RawPose.createRawPose(b, 1f, 2f, 3f, 0.1f, 0.2f, 0.3f, 0.9f))
        RawMotionTracking.addTimestamp(b, 42L)
        val raw = RawMotionTracking.getRootAsRawMotionTracking(b.done(RawMotionTracking.endRawMotionTracking(b)), RawMotionTracking())

        val out = MotionTracking()
        convertTo(raw, out)

        assertEquals(MotionTracking(Pose(Vector3(1f, 2f, 3f), Quaternion(0.1f, 0.2f, 0.3f, 0.9f)), 42L), out)
    }

    @Test
    fun eyeTrackingCopiesEachEyeAndDropsAMissingOne() {
        val b = FlatBufferBuilder()
        val left = b.gaze(-0.03f, 0.1f)
        // Both gaze tables are finished before RawEyeTracking starts, because a table cannot be
        // built inside another.
        val combined = b.gaze(0f, 0.2f)
        RawEyeTracking.startRawEyeTracking(b)
        RawEyeTracking.addLeft(b, left)
        RawEyeTracking.addCombined(b, combined)
        RawEyeTracking.addTimestamp(b, 7L)
        val raw = RawEyeTracking.getRootAsRawEyeTracking(b.done(RawEyeTracking.endRawEyeTracking(b)), RawEyeTracking())

        // out starts with a right eye so the test shows that conversion clears it to null when the
        // raw message has no right eye.
        val out = EyeTracking(right = SingleEyeTracking())
        raw.convertTo(out)

        assertEquals(EyeTracking(
                SingleEyeTracking(Vector3(-0.03f, 0f, 0f), Vector3(0.1f, 0f, 1f)),
                null,
                CombinedEyeTracking(Vector3(0f, 0f, 0f), Vector3(0.2f, 0f, 1f)),
                7L), out)
    }

    @Test
    fun eyeConfigCopiesNameAndOffset() {
        val b = FlatBufferBuilder()
        val name = b.createString("maker")
        RawEyeConfig.startRawEyeConfig(b)
        RawEyeConfig.addManufacturerName(b, name)
        RawEyeConfig.addOffset(b, RawVector3.createRawVector3(b, 0.5f, -0.5f, 0.25f))
        val raw = RawEyeConfig.getRootAsRawEyeConfig(b.done(RawEyeConfig.endRawEyeConfig(b)), RawEyeConfig())

        val out = EyeConfig()
        raw.convertTo(out)

        assertEquals(EyeConfig("maker", Vector3(0.5f, -0.5f, 0.25f)), out)
    }

    @Test
    fun handTrackingDataCopiesJointsAndPinch() {
        val b = FlatBufferBuilder()
        val rightPinch = b.pinch(0.8f, FingerType.Middle.value)
        RawHandJointData.startJointsVector(b, 2)
        // Structs go in back to front, so joint 1 first.
        RawPose.createRawPose(b, 4f, 5f, 6f, 0f, 1f, 0f, 0f)
        RawPose.createRawPose(b, 1f, 2f, 3f, 0f, 0f, 0f, 1f)
        // The vector reads back as joint 0 = (1, 2, 3) with the identity rotation, then joint 1 =
        // (4, 5, 6).
        val joints = b.endVector()
        RawHandJointData.startRawHandJointData(b)
        RawHandJointData.addIsValidPose(b, true)
        RawHandJointData.addConfidence(b, 0.9f)
        RawHandJointData.addJoints(b, joints)
        RawHandJointData.addPinch(b, rightPinch)
        val right = RawHandJointData.endRawHandJointData(b)
        // An unknown finger id (0) falls back to Index.
        val leftPinch = b.pinch(0.1f, 0)
        RawHandJointData.startRawHandJointData(b)
        RawHandJointData.addPinch(b, leftPinch)
        // The left table holds only a pinch, so it converts to isValidPose false, a confidence of
        // 0 and no joints.
        val left = RawHandJointData.endRawHandJointData(b)
        RawHandTrackingData.startRawHandTrackingData(b)
        RawHandTrackingData.addRight(b, right)
        RawHandTrackingData.addLeft(b, left)
        RawHandTrackingData.addTimestamp(b, 99L)
        val raw = RawHandTrackingData.getRootAsRawHandTrackingData(b.done(RawHandTrackingData.endRawHandTrackingData(b)), RawHandTrackingData())

        val out = HandTrackingData()
        raw.convertTo(out)

        val origin = Vector3(1f, 2f, 3f)
        val direction = Vector3(0f, 0f, -1f)
        // Both pinches share the helper's origin and direction; the right keeps Middle, and the
        // left, given 0, gets Index.
        assertEquals(HandTrackingData(
                HandJointData(true, 0.9f,
                        mutableListOf(Pose(Vector3(1f, 2f, 3f), Quaternion.identity), Pose(Vector3(4f, 5f, 6f), Quaternion(0f, 1f, 0f, 0f))),
                        HandPinchState(0.8f, origin, direction, FingerType.Middle)),
                HandJointData(false, 0f, mutableListOf(), HandPinchState(0.1f, origin, direction, FingerType.Index)),
                99L), out)
    }
}
