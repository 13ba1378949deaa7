package com.htc.vr.component;

import android.os.Bundle;

interface IVRCameraPose {
    Bundle getSharedMemory();
    boolean start(IBinder token);
    void stop(IBinder token);
}
