/*
 * Death recipient that only logs when the client binder dies.
 */
package com.htc.vr.sdk

import android.os.IBinder
import com.htc.vr.client.Logger

internal object EyeTrackingDeathRecipient : IBinder.DeathRecipient{
    override fun binderDied() {
        Logger.d("[EyeTrackingModule] VRClient is death.")
    }
}
