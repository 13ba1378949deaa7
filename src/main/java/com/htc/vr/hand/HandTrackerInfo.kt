package com.htc.vr.hand

/**
 * Every field defaults to zero, empty or null; jointCount is kept apart from jointMappingArray's
 * size.
 */
data class HandTrackerInfo(
    var handModelTypeBitMask: Long = 0,
    var jointCount: Int = 0,
    var jointMappingArray: MutableList<HandJoint> = mutableListOf(),
    var jointValidFlagArray: MutableList<Long> = mutableListOf(),
    var attachedDevice: String? = null,
    var handModelFilename: String? = null) {

    /**
     * Values run 0..25, 26 joints: Palm 0, Wrist 1, four thumb entries (2..5), then five each for
     * index, middle, ring and pinky.
     */
    enum class HandJoint(val value: Int) {
        Palm(0),
        Wrist(1),
        Thumb_Joint0(2),
        Thumb_Joint1(3),
        Thumb_Joint2(4),
        Thumb_Tip(5),
        Index_Joint0(6),
        Index_Joint1(7),
        Index_Joint2(8),
        Index_Joint3(9),
        Index_Tip(10),
        Middle_Joint0(11),
        Middle_Joint1(12),
        Middle_Joint2(13),
        Middle_Joint3(14),
        Middle_Tip(15),
        Ring_Joint0(16),
        Ring_Joint1(17),
        Ring_Joint2(18),
        Ring_Joint3(19),
        Ring_Tip(20),
        Pinky_Joint0(21),
        Pinky_Joint1(22),
        Pinky_Joint2(23),
        Pinky_Joint3(24),
        Pinky_Tip(25),
    }

    //An enum class mask of hand tracking joint valid flags.
    enum class HandJointValidFlag(val value: Int) {
        //The position of this hand joint is valid.
        PositionValid(0x00000001),
        //The orientation of this hand joint is valid.
        OrientationValid(0x00000002),
    }
}
