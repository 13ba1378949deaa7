/*
 * Timestamped left and right joint data; unlike HandTracking, each side starts with a new instance
 * but may be set to null.
 */
package com.htc.vr.hand

data class HandTrackingData(
    var right: HandJointData? = HandJointData(),
    var left: HandJointData? = HandJointData(),
    var timestamp: Long = 0
)
