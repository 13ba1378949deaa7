/*
 * Describes which hand joints a tracker reports and, per joint, whether position, rotation or both
 * are valid. Configuration maps each JointName to a JointAttribute holding its ValidFiled flags,
 * and identity supplies the default map, built anew on each access.
 */
package com.htc.vr.hand.tracker

import com.htc.vr.hand.JointName
import java.io.Serializable

data class Configuration(
    var supportedJoint: Map<JointName, JointAttribute> = emptyMap()
) {
    /**
     * Flags for the pose fields a joint reports, each with a fixed code, 0 or 1.
     */
    enum class ValidFiled(val value: Int) {
        POSITION(0),
        ROTATION(1)
    }

    data class JointAttribute(
        val supportedFiled: Array<ValidFiled> = emptyArray()
    ) : Serializable

    companion object {
        /**
         * One shared attribute instance reused for every joint that reports position only.
         */
        val suppotedPosition = JointAttribute(supportedFiled = arrayOf(ValidFiled.POSITION))
        @JvmStatic
        val identity: Configuration
            get() {
                // Gives 21 entries: the wrist has position and rotation; the thumb's four joints
                // and the JOINT1 to TIP of the other fingers have position only; PALM and the
                // JOINT0 of index, middle, ring and pinky are absent.
                return Configuration(
                    mapOf(
                        JointName.WRIST to JointAttribute(arrayOf(ValidFiled.POSITION, ValidFiled.ROTATION)),
                        JointName.THUMB_JOINT0 to suppotedPosition,
                        JointName.THUMB_JOINT1 to suppotedPosition,
                        JointName.THUMB_JOINT2 to suppotedPosition,
                        JointName.THUMB_TIP to suppotedPosition,
                        JointName.INDEX_JOINT1 to suppotedPosition,
                        JointName.INDEX_JOINT2 to suppotedPosition,
                        JointName.INDEX_JOINT3 to suppotedPosition,
                        JointName.INDEX_TIP to suppotedPosition,
                        JointName.MIDDLE_JOINT1 to suppotedPosition,
                        JointName.MIDDLE_JOINT2 to suppotedPosition,
                        JointName.MIDDLE_JOINT3 to suppotedPosition,
                        JointName.MIDDLE_TIP to suppotedPosition,
                        JointName.RING_JOINT1 to suppotedPosition,
                        JointName.RING_JOINT2 to suppotedPosition,
                        JointName.RING_JOINT3 to suppotedPosition,
                        JointName.RING_TIP to suppotedPosition,
                        JointName.PINKY_JOINT1 to suppotedPosition,
                        JointName.PINKY_JOINT2 to suppotedPosition,
                        JointName.PINKY_JOINT3 to suppotedPosition,
                        JointName.PINKY_TIP to suppotedPosition,

                        )
                )
            }
    }
}
