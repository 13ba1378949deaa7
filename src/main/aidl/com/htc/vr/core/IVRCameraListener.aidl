package com.htc.vr.core;

import com.htc.vr.core.IVRCamera;

interface IVRCameraListener {
    void onCameraAvailable(IVRCamera camera);
    void onCameraUnavailable(IVRCamera camera);
}
