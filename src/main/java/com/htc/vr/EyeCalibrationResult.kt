/*
 * Wraps a calibration outcome, which defaults to FAILED when none is given.
 */
package com.htc.vr

data class EyeCalibrationResult(
        var result: EyeTrackingResult = EyeTrackingResult.FAILED) {

}
