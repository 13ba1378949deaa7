// Stand-in for the native VR runtime's overlay, controller and screenshot natives of VRPlatform
// (libwvr_runtime); every call goes to PlatformRuntime. A screenshot request is answered, as the
// runtime does, by an up-call of onScreenshotResult on the main looper with a frame of the size the
// run gives.
package com.htc.vr.sdk.shadows;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VRPlatform.class)
public class ShadowVRPlatform {
    @RealObject private VRPlatform realPlatform;

    private static void call(String name, Object... args) {
        PlatformRuntime.call("VRPlatform." + name, args);
    }

    @Implementation protected int nativeOverlayInit(AssetManager assetManager, int id) { call("nativeOverlayInit", id); return 0; }
    @Implementation protected boolean nativeScreenshotInit(boolean isSecure) { call("nativeScreenshotInit", isSecure); return true; }
    @Implementation protected void nativeSetJniBridge() { call("nativeSetJniBridge"); PlatformRuntime.platform = realPlatform; }
    @Implementation protected void nativeEndJniBridge() { call("nativeEndJniBridge"); PlatformRuntime.platform = null; }
    @Implementation protected int nativeOverlayOnResume(int id) { call("nativeOverlayOnResume", id); return 0; }
    @Implementation protected int nativeOverlayOnPause(int id) { call("nativeOverlayOnPause", id); return 0; }
    @Implementation protected int nativeOverlayOnDestroy(int id) { call("nativeOverlayOnDestroy", id); return 0; }

    @Implementation
    protected static boolean nativeTakeScreenshotAsync(final int requestId, int flags) {
        call("nativeTakeScreenshotAsync", requestId, flags);
        final VRPlatform platform = PlatformRuntime.platform;
        if (platform == null) {
            return false;
        }
        final Bitmap frame = PlatformRuntime.frame();
        new Handler(Looper.getMainLooper()).post(() -> platform.onScreenshotResult(requestId, frame));
        return true;
    }

    @Implementation protected static void setViewportOffset(float left, float right, boolean enable) { call("setViewportOffset", left, right, enable); }
    @Implementation protected static void nativeFadeOutEnable(int type, int duration) { call("nativeFadeOutEnable", type, duration); }
    @Implementation protected static void nativeSetHUDConfig(int[] hudConfig, int dataSize) { call("nativeSetHUDConfig", hudConfig, dataSize); }
    @Implementation protected static int nativeVirtualDisplayAdd(Surface surface, int width, int height, int density) { int id = PlatformRuntime.nextDisplayId(); call("nativeVirtualDisplayAdd", width, height, density, id); return id; }
    @Implementation protected static void nativeVirtualDisplayRemove(int displayId) { call("nativeVirtualDisplayRemove", displayId); }
    @Implementation protected static int nativeRecordBitmap(int ctx, Bitmap bitmap, float x, float y, float z) { call("nativeRecordBitmap", ctx, bitmap.getWidth() + "x" + bitmap.getHeight(), x, y, z); return 0; }
    @Implementation protected static int nativePassthroughIndicator(int ctx, Bitmap bitmap, double[] pose, int deviceType) { call("nativePassthroughIndicator", ctx, bitmap.getWidth() + "x" + bitmap.getHeight(), pose, deviceType); return 0; }
    @Implementation protected static void nativeCustomizeChaperone(int ctx, Bitmap tile, Bitmap camera, float scaledTile, float scaledCamera, float extendHeight, float alpha, boolean floorBound) { call("nativeCustomizeChaperone", ctx, tile != null, camera != null, scaledTile, scaledCamera, extendHeight, alpha, floorBound); }
    @Implementation protected static int nativeSetBeamPolicy(int ctx, boolean enable) { call("nativeSetBeamPolicy", ctx, enable); return 0; }
    @Implementation protected static int nativeSetAutoPassthroughEffect(int ctx, int effect) { call("nativeSetAutoPassthroughEffect", ctx, effect); return 0; }
    @Implementation protected static void nativeSetBatteryShowHidePolicy(int policy) { call("nativeSetBatteryShowHidePolicy", policy); }
    @Implementation protected static void nativeSetBoundaryBlurConfig(boolean enable) { call("nativeSetBoundaryBlurConfig", enable); }
    @Implementation protected static void nativeSetControllerTranslation(float x, float y, float z) { call("nativeSetControllerTranslation", x, y, z); }
    @Implementation protected static void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute a) { call("nativeSetPerformanceAttribute", a); }
    @Implementation protected static void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute a) { call("nativeSetArmModel", a); }
    @Implementation protected static void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute a) { call("nativeSetControllerBeamAttributeClass", a); }
    @Implementation protected static void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute a) { call("nativeSetControllerPointAttributeClass", a); }
    @Implementation protected static void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute a) { call("nativeSetControllerArmModeAttributeClass", a); }
    @Implementation protected static void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute a) { call("nativeSetOverlayAttributeClass", a); }
    @Implementation protected static void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig c) { call("nativeSetWatchDogConfig", c); }
    @Implementation protected static void nativeSetStencilMeshConfig(VRConfigServiceConnector.StencilMeshConfigAttribute c) { call("nativeSetStencilMeshConfig", c); }
    @Implementation protected static void nativeSetAdaptiveQualityAttribute(VRConfigServiceConnector.AdaptiveQualityAttribute a) { call("nativeSetAdaptiveQualityAttribute", a); }
    @Implementation protected static void nativeSetFoveationConfig(VRConfigServiceConnector.FoveationConfig c) { call("nativeSetFoveationConfig", c); }
    @Implementation protected static void nativeSetPassThroughAttribute(VRPassThroughParameter p) { call("nativeSetPassThroughAttribute", p); }
}
