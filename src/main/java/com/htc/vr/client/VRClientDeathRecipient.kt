package com.htc.vr.client

import android.os.IBinder
import com.htc.vr.core.Logger

/**
 * Only logs the death of the VR client service.
 */
internal object VRClientDeathRecipient : IBinder.DeathRecipient {
    override fun binderDied() {
        Logger.w("[VRClient] service is dead")
    }
}
