/*
 * Holds both hands' gestures, each INVALID until set, with a timestamp.
 */
package com.htc.vr.hand

data class GestureState(
        var right: GestureType = GestureType.INVALID,
        var left: GestureType = GestureType.INVALID,
        var timestamp: Long = 0
)
