package com.htc.vr.component;

import android.os.Bundle;

interface IVREyeTracker {
    int start();
    Bundle getSharedMemory();
    void stop();
    byte[] getRawEyeConfig();
}
