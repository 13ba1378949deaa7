package com.htc.vr.sdk;

/**
 * Activity state and interaction settings shared with the native runtime.
 */
public class VRJniBridge {
    public static native int nativeGetInteractionMode();
    public static native int nativeGetGazeTriggerType();
    public static native int nativeGetWaveSDKVersion();
    public static native void onVRActivityResume();
    public static native void onVRActivityPause();
    public static native void onVRActivityDestroy();
}
