/*
 * Device kinds as the integer codes sent to native through nSetActive and fnPushEvent; Invalid is
 * 0.
 */
package com.htc.vr.sdk.bridge

enum class WvrDeviceType(val value: Int) {
    Invalid(0),
    HMD(1),
    Controller_Right(2),
    Controller_Left(3),
    Camera(4),
    EyeTracking(5),
    HandGesture_Right(6),
    HandGesture_Left(7),
    NaturalHand_Right(8),
    NaturalHand_Left(9),
    ElectronicHand_Right(10),
    ElectronicHand_Left(11)
}
