/*
 * Callback applied to the future of a restart triggered by the activity lifecycle; it logs an
 * error whenever the result is not success, including null.
 */
package com.htc.vr.sdk

import com.htc.vr.EyeTrackingResult
import com.htc.vr.client.Logger
import java.util.function.Function

internal object StartResultHandler : Function<Int?, Unit> {

    override fun apply(result: Int?) {
        Logger.d("[EyeTrackingModule] scheduleStart theApply +")
        if (EyeTrackingResult.SUCCESS.value != result) {
            Logger.e("[EyeTrackingModule] restart fail when actvity onStart.")
        }
        Logger.d("[EyeTrackingModule] scheduleStart thenApply -")
    }

}
