// Stand-in for the OEM config service (vive.wave.vr.oem/.data.config.VRConfigService): serves over
// IVRConfigService the config values, virtual-wall images and sizes the run puts into its fields.
// register() installs it with the Robolectric host as the OEM app.
package vive.wave.vr.oem.data.config;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import vive.wave.vr.oem.lib.IVRConfigService;

public class VRConfigService extends Service {
    public static Config current;

    @Override
    public IBinder onBind(Intent intent) {
        return current;
    }

    public static class Config extends IVRConfigService.Stub {
        public final Map<String, String> values = new HashMap<>();
        public Bitmap virtualWallTileImage;
        public Bitmap virtualWallCameraImage;
        public float virtualWallScaledTile;
        public float virtualWallScaledCamera;
        public float virtualWallExtendHeight;

        @Override public Bitmap getVirtualWallTileImage() { return virtualWallTileImage; }
        @Override public Bitmap getVirtualWallCameraImage() { return virtualWallCameraImage; }
        @Override public float getVirtualWallScaledTile() { return virtualWallScaledTile; }
        @Override public float getVirtualWallScaledCamera() { return virtualWallScaledCamera; }
        @Override public float getVirtualWallExtendHeight() { return virtualWallExtendHeight; }
        @Override public String getConfigValue(String key) { return values.get(key); }

        public void register(Application application) {
            current = this;
            Intent intent = new Intent().setClassName("vive.wave.vr.oem", VRConfigService.class.getName());
            IBinder binder = Robolectric.buildService(VRConfigService.class, intent).create().get().onBind(intent);
            Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }
}
