/*
 * Maps each eye-tracking result to its int code; only SUCCESS is zero.
 */
package com.htc.vr

enum class EyeTrackingResult(val value: Int) {
    SUCCESS(0),
    BUSY(1),
    INTERNAL(2),
    OPERATION_FAILED(3),
    NOT_AUTHORIZED(4),
    FAILED(-1),
    NOT_INITIAL(-2),
}
