package com.htc.vr.core;

import com.htc.vr.core.IVRCameraListener;

interface IVRCameraManager {
    void registerCameraListener(IVRCameraListener listener);
    void unregisterCameraListener(IVRCameraListener listener);
}
