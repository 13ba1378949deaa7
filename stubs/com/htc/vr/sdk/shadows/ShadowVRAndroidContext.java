// Stand-in for the native VR runtime (libwvr_runtime): VRAndroidContext's natives, the per-activity
// native context that holds the AR module and the double-wide renderer.
package com.htc.vr.sdk.shadows;

import com.htc.vr.sdk.ARDeviceModule;
import com.htc.vr.sdk.DoubleWideRenderer;
import com.htc.vr.sdk.VRAndroidContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VRAndroidContext.class)
public class ShadowVRAndroidContext {
    /** The AR module the runtime was given; the runtime makes its up-calls on it. */
    public ARDeviceModule arDeviceModule;
    public DoubleWideRenderer renderer;

    @Implementation
    protected long nativeCreate() {
        long handle = ComponentRuntimeLog.newHandle();
        ComponentRuntimeLog.log("VRAndroidContext.nativeCreate() = " + handle);
        return handle;
    }

    @Implementation
    protected void nativeDestroy(long nativeHandle) {
        ComponentRuntimeLog.log("VRAndroidContext.nativeDestroy(" + nativeHandle + ")");
    }

    @Implementation
    protected void nativeMakeCurrent(long nativeHandle) {
        ComponentRuntimeLog.log("VRAndroidContext.nativeMakeCurrent(" + nativeHandle + ")");
    }

    @Implementation
    protected void nativeSetARDeviceModule(long nativeHandle, ARDeviceModule module) {
        ComponentRuntimeLog.log("VRAndroidContext.nativeSetARDeviceModule(" + nativeHandle + ", " + module + ")");
        arDeviceModule = module;
    }

    @Implementation
    protected void nativeSetRenderer(long nativeHandle, DoubleWideRenderer renderer) {
        ComponentRuntimeLog.log("VRAndroidContext.nativeSetRenderer(" + nativeHandle + ", " + renderer + ")");
        this.renderer = renderer;
    }
}
