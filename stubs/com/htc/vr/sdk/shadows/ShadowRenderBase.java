// Stand-in for the native VR runtime's render loop behind RenderBase (libwvr_runtime): every call
// goes to PlatformRuntime; nativeInit returns at once, as a main loop that has nothing to render.
package com.htc.vr.sdk.shadows;

import com.htc.vr.sdk.RenderBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RenderBase.class)
public class ShadowRenderBase {
    private static void call(String name, Object... args) {
        PlatformRuntime.call("RenderBase." + name, args);
    }

    @Implementation protected int setFPSBitmap() { call("setFPSBitmap"); return 0; }
    @Implementation protected boolean nativeGetRecordFlag() { call("nativeGetRecordFlag"); return PlatformRuntime.recordFlag; }
    @Implementation protected static void nativeInit4CustomContextSurfaceType(int type) { call("nativeInit4CustomContextSurfaceType", type); }
    @Implementation protected static int nativeInit(Object arguments) { call("nativeInit", arguments); return 0; }
    @Implementation protected static void nativeLowMemory() { call("nativeLowMemory"); }
    @Implementation protected static void nativeQuit() { call("nativeQuit"); }
    @Implementation protected static void nativeSetRecreateFlag() { call("nativeSetRecreateFlag"); }
    @Implementation protected static int nativeIsATWActive() { call("nativeIsATWActive"); return PlatformRuntime.atwActive; }
    @Implementation protected static void nativeATWPause() { call("nativeATWPause"); }
    @Implementation protected static void nativeATWResume() { call("nativeATWResume"); }
    @Implementation protected static void nativeResyncWindow() { call("nativeResyncWindow"); }
    @Implementation protected static void nativeOnResume() { call("nativeOnResume"); }
    @Implementation protected static void nativeOnPause() { call("nativeOnPause"); }
    @Implementation protected static void nativeOnBackKey() { call("nativeOnBackKey"); }
    @Implementation protected static void onNativeResize(int x, int y, int format, float rate) { call("onNativeResize", x, y, format, rate); }
    @Implementation protected static void onNativeKeyDown(int keycode) { call("onNativeKeyDown", keycode); }
    @Implementation protected static void onNativeKeyUp(int keycode) { call("onNativeKeyUp", keycode); }
    @Implementation protected static void onNativeSurfaceChanged() { call("onNativeSurfaceChanged"); }
    @Implementation protected static void onNativeSurfaceDestroyed() { call("onNativeSurfaceDestroyed"); }
}
