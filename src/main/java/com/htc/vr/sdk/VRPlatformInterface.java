/*
 * Declares, with no state or logic of its own, the lifecycle, input, window, surface, config, HUD
 * and OEM-binder calls an activity makes on its platform. Callers can hold either implementation
 * without knowing which one it is.
 */
package com.htc.vr.sdk;

import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * The activity-side calls a VR platform takes: the real VRPlatform, or DeferredVRPlatform queueing
 * them until the real one exists.
 */
public interface VRPlatformInterface {
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onPostPause();
    void onStop();
    void onDestroy();
    void onOverlayDestroy();
    void onLowMemory();
    void onWindowFocusChanged(boolean hasFocus);
    boolean dispatchKeyEvent(KeyEvent event);
    boolean onKeyDown(int keyCode, KeyEvent event);
    boolean dispatchTouchEvent(MotionEvent event);
    void setPresentView(View view);
    void closeVrActivity();
    void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);
    /**
     * VRPlatformImpl forwards its render-related calls to the RenderBase only after this is set to
     * true.
     */
    void setUsingRenderBaseActivity(boolean usingRenderBaseActivity);
    /**
     * VRPlatformImpl registers the RenderBase's callback through this in its constructor.
     */
    void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback);
    void setCustomContextSurfaceType(int customContextSurfaceType);
    /**
     * In VRPlatformImpl this reaches RenderBase.hookNativeSurface.
     */
    void hookSurface(SurfaceView surfaceView);
    void onConfigChanged(Bundle data);
    void setFadeOutEnable(int fadeOutType);
    void setHUDConfig(int[] hudConfig);
    void setHUDOutputData(int[] terms, int[] values, int dataSize);
    void onOemBinderChanged(IBinder binder);
}
