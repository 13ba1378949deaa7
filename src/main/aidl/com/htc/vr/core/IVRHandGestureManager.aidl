package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.IEventLink;
import com.htc.vr.core.IStateLink;

interface IVRHandGestureManager {
    int getVersion();
    IStateLink getStateLink(IBinder client, in Bundle config);
    boolean start(IBinder client, in Bundle config);
    IEventLink getEventLink(IBinder client);
    void stop(IBinder client);
}
