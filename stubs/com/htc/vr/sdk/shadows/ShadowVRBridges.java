// Stand-in for the native VR runtime's JNI bridges (libwvr_runtime): VRJniBridge, VRCoreBridge,
// WvrBridge, the neck model of VRConfigServiceConnector and the frame input of
// VRClientCameraManager. Every call goes to PlatformRuntime; the reported values are the run's.
package com.htc.vr.sdk.shadows;

import android.app.Activity;

import com.htc.vr.sdk.VRClientCameraManager;
import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.VRCoreBridge;
import com.htc.vr.sdk.VRJniBridge;
import com.htc.vr.sdk.WvrBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowVRBridges {
    @Implements(VRJniBridge.class)
    public static class ShadowVRJniBridge {
        @Implementation protected static int nativeGetInteractionMode() { PlatformRuntime.call("VRJniBridge.nativeGetInteractionMode"); return PlatformRuntime.interactionMode; }
        @Implementation protected static int nativeGetGazeTriggerType() { PlatformRuntime.call("VRJniBridge.nativeGetGazeTriggerType"); return PlatformRuntime.gazeTriggerType; }
        @Implementation protected static int nativeGetWaveSDKVersion() { PlatformRuntime.call("VRJniBridge.nativeGetWaveSDKVersion"); return PlatformRuntime.sdkVersion; }
        @Implementation protected static void onVRActivityResume() { PlatformRuntime.call("VRJniBridge.onVRActivityResume"); }
        @Implementation protected static void onVRActivityPause() { PlatformRuntime.call("VRJniBridge.onVRActivityPause"); }
        @Implementation protected static void onVRActivityDestroy() { PlatformRuntime.call("VRJniBridge.onVRActivityDestroy"); }
    }

    @Implements(VRCoreBridge.class)
    public static class ShadowVRCoreBridge {
        @Implementation protected static void setActions(VRCoreBridge.Actions actions) { PlatformRuntime.call("VRCoreBridge.setActions", actions); PlatformRuntime.actions = actions; }
        @Implementation protected static void notifyActivityCreate(Activity activity) { PlatformRuntime.call("VRCoreBridge.notifyActivityCreate", activity); }
        @Implementation protected static void notifyActivityResume() { PlatformRuntime.call("VRCoreBridge.notifyActivityResume"); }
        @Implementation protected static void notifyActivityPause() { PlatformRuntime.call("VRCoreBridge.notifyActivityPause"); }
    }

    @Implements(WvrBridge.class)
    public static class ShadowWvrBridge {
        @Implementation protected static void nativeSetRuntimeVerion(int version) { PlatformRuntime.call("WvrBridge.nativeSetRuntimeVerion", version); }
        @Implementation protected static void nativeSetServerVersionCode(int versionCode) { PlatformRuntime.call("WvrBridge.nativeSetServerVersionCode", versionCode); }
    }

    @Implements(VRConfigServiceConnector.class)
    public static class ShadowVRConfigServiceConnector {
        @Implementation protected static void nativeSetNeckModelOffset(float vertical, float horizontal) { PlatformRuntime.call("VRConfigServiceConnector.nativeSetNeckModelOffset", vertical, horizontal); }
    }

    @Implements(VRClientCameraManager.class)
    public static class ShadowVRClientCameraManager {
        @Implementation protected void nativeInit() { PlatformRuntime.call("VRClientCameraManager.nativeInit"); }
        @Implementation protected void nativeOnCameraFrame(byte[] data) { PlatformRuntime.call("VRClientCameraManager.nativeOnCameraFrame", data.length); }
    }
}
