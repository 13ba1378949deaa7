package com.htc.vr.core;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.IVRServiceExtension_api1;

interface IVRService_api1 {
    String getApiVersion();
    void registerClient(IVRClient_api1 client, in Bundle clientInfo);
    void startServer(IVRClient_api1 client, boolean validate);
    void resumeServer(IVRClient_api1 client);
    void suspendServer(IVRClient_api1 client);
    void notifyClientFocusd(IVRClient_api1 client, boolean focused);
    ParcelFileDescriptor makeConnection();
    void stopServer(IVRClient_api1 client);
    void unregisterClient(IVRClient_api1 client);
    Bundle getConfigBundle(String key);
    String getConfigData(String key);
    IVRServiceExtension_api1 getExtension_2();
    Bundle getClientConfiguration(IVRClient_api1 client);
    IVRCompositorManager getCompositorManager(IVRClient_api1 client);
    IVRCameraManager getCameraManager(IVRClient_api1 client);
    IVRAssetManager getAssetManager(IVRClient_api1 client);
    IBinder getPluginModule(IVRClient_api1 client, String moduleName);
}
