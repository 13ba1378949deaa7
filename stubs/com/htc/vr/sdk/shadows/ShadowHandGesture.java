// Stand-in for the native VR runtime (libwvr_runtime): HandGesture's natives, the runtime's
// gesture device that mirrors gesture state and per-hand activity.
package com.htc.vr.sdk.shadows;

import com.htc.vr.hand.GestureState;
import com.htc.vr.sdk.bridge.HandGesture;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HandGesture.class)
public class ShadowHandGesture {
    /** Each live handle's module; the runtime calls start(mask)/stop() on it. */
    public static final Map<Long, HandGesture> modules = new ConcurrentHashMap<>();

    @Implementation
    protected static void nInit() {
        ComponentRuntimeLog.log("HandGesture.nInit()");
    }

    @Implementation
    protected static long nCreate(HandGesture module, long supportedMask) {
        long handle = ComponentRuntimeLog.newHandle();
        ComponentRuntimeLog.log("HandGesture.nCreate(" + module + ", " + supportedMask + ") = " + handle);
        modules.put(handle, module);
        return handle;
    }

    @Implementation
    protected static void nDestroy(long handle) {
        ComponentRuntimeLog.log("HandGesture.nDestroy(" + handle + ")");
        modules.remove(handle);
    }

    @Implementation
    protected static void nSetState(long handle, GestureState state) {
        ComponentRuntimeLog.log("HandGesture.nSetState(" + handle + ", " + state + ")");
    }

    @Implementation
    protected static void nSetActive(long handle, int which, boolean active) {
        ComponentRuntimeLog.log("HandGesture.nSetActive(" + handle + ", " + which + ", " + active + ")");
    }
}
