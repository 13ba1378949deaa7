package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.IARClient_api1;

interface IARDeviceManager {
    boolean registerARClient(IARClient_api1 client, in Bundle clientInfo);
    void unregisterARClient(IARClient_api1 client);
    Bundle getSharedMemory();
    boolean startAR(IARClient_api1 client);
    void stopAR(IARClient_api1 client);
    void updateARFrame(IARClient_api1 client);
    byte[] getARAnchorByHitResult(IARClient_api1 client, in byte[] hitResult);
    boolean detachARAnchor(IARClient_api1 client, in byte[] anchor);
    byte[] getARDeviceConfig(IARClient_api1 client);
}
