/*
 * Enumerates the 26 hand joints, palm and wrist then each finger from base to tip, each with a
 * fixed integer code from 0 to 25, and maps a code back to its joint.
 */
package com.htc.vr.hand

enum class JointName(val value: Int) {
    PALM(0),
    WRIST(1),
    THUMB_JOINT0(2),
    THUMB_JOINT1(3),
    THUMB_JOINT2(4),
    THUMB_TIP(5),
    INDEX_JOINT0(6),
    INDEX_JOINT1(7),
    INDEX_JOINT2(8),
    INDEX_JOINT3(9),
    INDEX_TIP(10),
    MIDDLE_JOINT0(11),
    MIDDLE_JOINT1(12),
    MIDDLE_JOINT2(13),
    MIDDLE_JOINT3(14),
    MIDDLE_TIP(15),
    RING_JOINT0(16),
    RING_JOINT1(17),
    RING_JOINT2(18),
    RING_JOINT3(19),
    RING_TIP(20),
    PINKY_JOINT0(21),
    PINKY_JOINT1(22),
    PINKY_JOINT2(23),
    PINKY_JOINT3(24),
    PINKY_TIP(25)
    ;

    companion object {
        /**
         * Scans the constants in order; any code with no match, such as 26 or -1, yields null.
         */
        fun getByValue(value: Int): JointName? = values().find { it.value == value }
    }
}
