package com.htc.vr.sdk.pluginkit;

import android.os.Bundle;

interface IVRDeviceConnector {
    ParcelFileDescriptor makeSocketConnection();
    ParcelFileDescriptor makeGrpcConnection();
    Bundle getMotionTracking(int deviceId);
    Bundle getVsync(int deviceId);
}
