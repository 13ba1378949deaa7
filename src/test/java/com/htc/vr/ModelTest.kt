/*
 * Checks that a gesture profile and a camera info come back equal after a trip through an Android
 * Bundle, and that the enums are looked up by integer value as the rest of the code expects.
 * Equality is data class equality, so a field that toBundle or fromBundle drops fails the test.
 */
package com.htc.vr

import com.htc.vr.ext.HandExt
import com.htc.vr.ext.fromBundle
import com.htc.vr.ext.toBundle
import com.htc.vr.hand.FingerType
import com.htc.vr.hand.GestureType
import com.htc.vr.hand.HandTrackerInfo
import com.htc.vr.hand.JointName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    @Test
    fun gestureProfileSurvivesItsBundle() {
        val profile = HandExt.Gesture.Profile(setOf(GestureType.FIST, GestureType.OK))

        assertEquals(profile, HandExt.Gesture.Profile.from(profile.toBundle()))
    }

    @Test
    fun cameraInfoSurvivesItsBundleAndNullGivesDefaults() {
        val info = VRCameraInfo(1, 2, 640, 480, 640 * 480)

        assertEquals(info, VRCameraInfo.fromBundle(info.toBundle()))
        // A null Bundle gives the no-argument defaults rather than failing, so callers can pass a
        // missing Bundle straight in.
        assertEquals(VRCameraInfo(), VRCameraInfo.fromBundle(null))
    }

    // ElectronicHand indexes HandJoint.values() by the raw joint value, and raw hand joints are
    // looked up in JointName by value: both need value == position, joint for joint.
    @Test
    fun jointValuesAreTheirPositionsInBothEnums() {
        assertEquals(JointName.values().size, HandTrackerInfo.HandJoint.values().size)
        for (joint in HandTrackerInfo.HandJoint.values()) {
            assertEquals(joint, HandTrackerInfo.HandJoint.values()[joint.value])
            // HandJoint names are mixed case and JointName names are upper case, so HandJoint
            // Wrist must sit at the same value as JointName WRIST.
            assertEquals(joint.name.uppercase(), JointName.getByValue(joint.value)!!.name)
        }
        // 26 has no JointName entry, so the lookup answers null instead of throwing.
        assertNull(JointName.getByValue(26))
    }

    @Test
    fun fingerAndGestureValuesOutsideTheirListsGiveNull() {
        assertEquals(FingerType.Thumb, FingerType.getByValue(1))
        // 1 maps to Thumb and 0 has no entry; likewise 0x20 maps to RESERVED1, while 0x08 maps to
        // nothing.
        assertNull(FingerType.getByValue(0))
        assertEquals(GestureType.RESERVED1, GestureType.getByValue(0x20))
        assertNull(GestureType.getByValue(0x08))
    }
}
