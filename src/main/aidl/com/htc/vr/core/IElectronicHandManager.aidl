package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import com.htc.vr.core.IStateLink;

interface IElectronicHandManager {
    IStateLink getStateLink();
    IStateLink getManagerStateLink();
    Bundle getSharedMemory(int handModelType);
    boolean start(IBinder client, in Bundle config);
    void stop(IBinder client);
    byte[] getRawHandTrackerInfo();
    AssetFileDescriptor loadHandModel(IBinder client);
}
