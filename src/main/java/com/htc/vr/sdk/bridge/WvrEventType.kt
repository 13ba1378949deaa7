/*
 * Event codes whose value is passed to fnPushEvent as the event.
 */
package com.htc.vr.sdk.bridge

enum class WvrEventType(val value: Int) {
    HandGesture_Changed(1006),
    DeviceConnected(2000),
    DeviceDisconnected(2001)
}
