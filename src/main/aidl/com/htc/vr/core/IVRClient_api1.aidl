package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.InteractionMode;

interface IVRClient_api1 {
    void finishActivity();
    void serverReady(boolean hasDevice, boolean ultralowmode);
    String getSDKVersion();
    InteractionMode getInteractionMode();
    void updateOEMInternalBinder(IBinder oemBinder);
    void notifyConfigChanged(in Bundle data);
}
