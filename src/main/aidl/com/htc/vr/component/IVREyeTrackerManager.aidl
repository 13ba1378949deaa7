package com.htc.vr.component;

import com.htc.vr.component.IVREyeTracker;

interface IVREyeTrackerManager {
    IVREyeTracker get(IBinder token);
    void remove(IBinder token);
}
