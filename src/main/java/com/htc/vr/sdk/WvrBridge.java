package com.htc.vr.sdk;

/**
 * Versions of the VR server that the native runtime checks itself against.
 */
public class WvrBridge {
    public static native void nativeSetRuntimeVerion(int version);
    public static native void nativeSetServerVersionCode(int versionCode);
}
