/*
 * Numbers the five fingers from 1; getByValue searches linearly and returns null for unmatched
 * codes.
 */
package com.htc.vr.hand

enum class FingerType(val value: Int) {
    Thumb(0x01),
    Index(0x02),
    Middle(0x03),
    Ring(0x04),
    Pinky(0x05);

    companion object {
        fun getByValue(value: Int): FingerType? {
            return values().find { it.value == value }
        }
    }
}
