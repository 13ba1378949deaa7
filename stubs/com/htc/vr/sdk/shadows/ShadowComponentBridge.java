// Stand-in for the native VR runtime (libwvr_runtime): ComponentBridge's natives, through which the
// runtime receives the eye-tracking and electronic-hand modules, the developer profile, the hand
// handles and device events.
package com.htc.vr.sdk.shadows;

import com.htc.vr.DevProfile;
import com.htc.vr.sdk.ElectronicHandModule;
import com.htc.vr.sdk.EyeTrackingModule;
import com.htc.vr.sdk.bridge.ComponentBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ComponentBridge.class)
public class ShadowComponentBridge {
    /** The modules the runtime was given; the runtime makes its up-calls on them. */
    public EyeTrackingModule eyeTrackingModule;
    public ElectronicHandModule electronicHandModule;

    @Implementation
    protected void nativeSetEyeTrackingModule(EyeTrackingModule module) {
        ComponentRuntimeLog.log("ComponentBridge.nativeSetEyeTrackingModule(" + module + ")");
        eyeTrackingModule = module;
    }

    @Implementation
    protected void nativeSetElectronicHandModule(ElectronicHandModule module) {
        ComponentRuntimeLog.log("ComponentBridge.nativeSetElectronicHandModule(" + module + ")");
        electronicHandModule = module;
    }

    @Implementation
    protected long nativeSetProfile(DevProfile profile) {
        long ptr = ComponentRuntimeLog.newHandle();
        ComponentRuntimeLog.log("ComponentBridge.nativeSetProfile(" + profile + ") = " + ptr);
        return ptr;
    }

    @Implementation
    protected void nativeFreeProfile(long profilePtr) {
        ComponentRuntimeLog.log("ComponentBridge.nativeFreeProfile(" + profilePtr + ")");
    }

    @Implementation
    protected static void nativePushConnectedEvent(int deviceType, boolean connected, long timestamp) {
        ComponentRuntimeLog.log("ComponentBridge.nativePushConnectedEvent(" + deviceType + ", " + connected + ", " + timestamp + ")");
    }

    @Implementation
    protected static boolean nPushEvent(int eventType, long timestamp, int type, int state) {
        ComponentRuntimeLog.log("ComponentBridge.nPushEvent(" + eventType + ", " + timestamp + ", " + type + ", " + state + ")");
        return true;
    }

    @Implementation
    protected static void nSetWvrHandGesture(long gesturePtr) {
        ComponentRuntimeLog.log("ComponentBridge.nSetWvrHandGesture(" + gesturePtr + ")");
    }

    @Implementation
    protected static void nSetWvrHandTracking(long trackingPtr) {
        ComponentRuntimeLog.log("ComponentBridge.nSetWvrHandTracking(" + trackingPtr + ")");
    }
}
