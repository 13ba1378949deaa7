package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import com.htc.vr.core.IEventLink;
import com.htc.vr.core.IStateLink;

interface IVRHandTrackerManager {
    int getVersion();
    IStateLink getStateLink(IBinder client, in Bundle config);
    IStateLink getInfoFromMgr(IBinder client, in Bundle config);
    boolean start(IBinder client, in Bundle config);
    Bundle getSharedMemory(IBinder client);
    IEventLink getEventLink(IBinder client);
    void stop(IBinder client);
    AssetFileDescriptor loadModel(IBinder client);
}
