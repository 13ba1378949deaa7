// Stand-in for the VR server app's session service (com.htc.vr.core.server/.VRService): IVRService
// hands out IVRService_api1, which records each client call, relays the OEM config bundle and calls
// serverReady when a client starts, and serves the config, managers and modules the run puts into
// the fields below. A registered client gets the OEM service binder (OemService, a stand-in that
// prints and keeps what it receives). register() installs it with the Robolectric host as the server app.
package com.htc.vr.core.server;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

public class VRService extends Service {
    private static final String TAG = "VRService(stand-in)";
    public static Server current;

    @Override
    public IBinder onBind(Intent intent) {
        return current;
    }

    public static class Server extends IVRService.Stub {
        /** What the run gives. */
        public int minApi = 1;
        public int maxApi = 1;
        public String apiVersion = "3.99.46";
        public boolean hasDevice = false;
        public boolean ultraLowMode = false;
        public final Bundle oemConfig = new Bundle();
        public final Map<String, String> configData = new HashMap<>();
        public final Map<String, Bundle> configBundles = new HashMap<>();
        public final Map<Integer, File> controllerModels = new HashMap<>();
        public final Map<String, IBinder> pluginModules = new HashMap<>();
        public Bundle clientConfiguration = new Bundle();
        public IVRCompositorManager compositorManager;
        public IVRCameraManager cameraManager;
        public IVRAssetManager assetManager;
        public final OemService oemService = new OemService();
        /** The server app's package version and the runtime version its meta-data names. */
        public int versionCode = 3099046;
        public int maxWaveServerVersion = 3;

        /** What the server received. */
        public final List<String> calls = new ArrayList<>();
        public IVRClient_api1 client;
        public Bundle clientInfo;

        private void received(String call) {
            Log.d(TAG, call);
            calls.add(call);
        }

        @Override public int getMinApiVersion() { return minApi; }
        @Override public int getMaxApiVersion() { return maxApi; }
        @Override public IBinder getApi(int apiVersion) { received("getApi " + apiVersion); return api1; }

        /** Sends the client a config change, as the server does when the OEM config changes. */
        public void changeConfig(Bundle changes) throws RemoteException {
            oemConfig.putAll(changes);
            client.notifyConfigChanged(new Bundle(oemConfig));
        }

        public void finishClient() throws RemoteException {
            client.finishActivity();
        }

        public final IVRService_api1.Stub api1 = new IVRService_api1.Stub() {
            @Override public String getApiVersion() { return apiVersion; }

            @Override public void registerClient(IVRClient_api1 c, Bundle info) throws RemoteException {
                received("registerClient " + info.getString("buildVersion") + " validate=" + info.getBoolean("validate"));
                client = c;
                clientInfo = info;
                c.updateOEMInternalBinder(oemService);
            }

            @Override public void startServer(IVRClient_api1 c, boolean validate) throws RemoteException {
                received("startServer " + validate);
                c.notifyConfigChanged(new Bundle(oemConfig));
                c.serverReady(hasDevice, ultraLowMode);
            }

            @Override public void resumeServer(IVRClient_api1 c) { received("resumeServer"); }
            @Override public void suspendServer(IVRClient_api1 c) { received("suspendServer"); }
            @Override public void notifyClientFocusd(IVRClient_api1 c, boolean focused) { received("notifyClientFocusd " + focused); }
            @Override public void stopServer(IVRClient_api1 c) { received("stopServer"); }
            @Override public void unregisterClient(IVRClient_api1 c) { received("unregisterClient"); client = null; }

            @Override public ParcelFileDescriptor makeConnection() {
                received("makeConnection");
                try {
                    return ParcelFileDescriptor.createPipe()[0];
                } catch (IOException e) {
                    return null;
                }
            }

            @Override public Bundle getConfigBundle(String key) { return configBundles.get(key); }
            @Override public String getConfigData(String key) { return configData.get(key); }

            @Override public IVRServiceExtension_api1 getExtension_2() {
                return new IVRServiceExtension_api1.Stub() {
                    @Override public AssetFileDescriptor getControllerModelFileDescriptor(int index) throws RemoteException {
                        File model = controllerModels.get(index);
                        if (model == null) {
                            return null;
                        }
                        try {
                            return new AssetFileDescriptor(ParcelFileDescriptor.open(model, ParcelFileDescriptor.MODE_READ_ONLY), 0, model.length());
                        } catch (IOException e) {
                            throw new RemoteException(e.toString());
                        }
                    }
                };
            }

            @Override public Bundle getClientConfiguration(IVRClient_api1 c) { return clientConfiguration; }
            @Override public IVRCompositorManager getCompositorManager(IVRClient_api1 c) { return compositorManager; }
            @Override public IVRCameraManager getCameraManager(IVRClient_api1 c) { return cameraManager; }
            @Override public IVRAssetManager getAssetManager(IVRClient_api1 c) { return assetManager; }
            @Override public IBinder getPluginModule(IVRClient_api1 c, String moduleName) { return pluginModules.get(moduleName); }
        };

        /** Installs this server as com.htc.vr.core.server/.VRService for the application's binds. */
        public void register(Application application) {
            current = this;
            PackageInfo app = new PackageInfo();
            app.packageName = "com.htc.vr.core.server";
            app.versionCode = versionCode;
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.metaData = new Bundle();
            app.applicationInfo.metaData.putInt("maxWaveServerVersion", maxWaveServerVersion);
            Shadows.shadowOf(application.getPackageManager()).installPackage(app);
            Intent intent = new Intent().setClassName("com.htc.vr.core.server", VRService.class.getName());
            IBinder binder = Robolectric.buildService(VRService.class, intent).create().get().onBind(intent);
            Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /** Stand-in for the OEM service the server hands its clients: prints and keeps each screenshot's size. */
    public static class OemService extends IVRCustomizedOEMService_api1.Stub {
        public final List<String> received = new ArrayList<>();

        @Override public void sendScreenshot(Bitmap bitmap) {
            String call = "sendScreenshot " + bitmap.getWidth() + "x" + bitmap.getHeight();
            Log.d("OEMService(stand-in)", call);
            received.add(call);
        }
    }
}
