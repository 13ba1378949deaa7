// Stand-in for the native VR runtime's overlay hand components behind OverlayComponentBridge
// (libwvr_runtime): every call goes to PlatformRuntime.
package com.htc.vr.sdk.shadows;

import com.htc.vr.sdk.ElectronicHandModule;
import com.htc.vr.sdk.OverlayComponentBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OverlayComponentBridge.class)
public class ShadowOverlayComponentBridge {
    private static int call(String name, Object... args) {
        PlatformRuntime.call("OverlayComponentBridge." + name, args);
        return 0;
    }

    @Implementation protected static int nativeBindHandComponentForOverlay(int ctx, long pointer) { return call("nativeBindHandComponentForOverlay", ctx, pointer); }
    @Implementation protected static int nativeUnbindHandComponentForOverlay(int ctx, long pointer) { return call("nativeUnbindHandComponentForOverlay", ctx, pointer); }
    @Implementation protected static int nativeOnNatureHandAvailable(int ctx, int hand) { return call("nativeOnNatureHandAvailable", ctx, hand); }
    @Implementation protected static int nativeOnNatureHandUnavailable(int ctx, int hand) { return call("nativeOnNatureHandUnavailable", ctx, hand); }
    @Implementation protected static int nativeOnNatureHandAbnormal(int ctx) { return call("nativeOnNatureHandAbnormal", ctx); }
    @Implementation protected static int nativeOnNatureHandRecovery(int ctx) { return call("nativeOnNatureHandRecovery", ctx); }
    @Implementation protected static void nativeOnNatureHandModelChanged(int ctx) { call("nativeOnNatureHandModelChanged", ctx); }
    @Implementation protected static int nativeBindElectronicHandComponentForOverlay(int ctx, ElectronicHandModule module) { return call("nativeBindElectronicHandComponentForOverlay", ctx, module); }
    @Implementation protected static void nativeOnElectronicHandAbormal(int ctx) { call("nativeOnElectronicHandAbormal", ctx); }
    @Implementation protected static void nativeOnElectronicHandRecovery(int ctx) { call("nativeOnElectronicHandRecovery", ctx); }
    @Implementation protected static void nativeOnElectronicModelChanged(int ctx) { call("nativeOnElectronicModelChanged", ctx); }
    @Implementation protected static void nativeOnElectronicHandConnectionStateChanged(int ctx, int hand, boolean connected) { call("nativeOnElectronicHandConnectionStateChanged", ctx, hand, connected); }
}
