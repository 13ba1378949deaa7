// Stand-in for the native VR runtime (libwvr_runtime): HandTracking's natives, the runtime's
// natural-hand device that learns the supported joints and per-hand activity.
package com.htc.vr.sdk.shadows;

import com.htc.vr.sdk.bridge.HandTracking;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HandTracking.class)
public class ShadowHandTracking {
    /** Each live handle's module; the runtime calls start()/getBuffer()/stop() on it. */
    public static final Map<Long, HandTracking> modules = new ConcurrentHashMap<>();

    @Implementation
    protected static void nInit() {
        ComponentRuntimeLog.log("HandTracking.nInit()");
    }

    @Implementation
    protected static long nCreate(HandTracking module, HandTracking.Information[] config) {
        long handle = ComponentRuntimeLog.newHandle();
        ComponentRuntimeLog.log("HandTracking.nCreate(" + module + ", " + Arrays.toString(config) + ") = " + handle);
        modules.put(handle, module);
        return handle;
    }

    @Implementation
    protected static void nDestroy(long handle) {
        ComponentRuntimeLog.log("HandTracking.nDestroy(" + handle + ")");
        modules.remove(handle);
    }

    @Implementation
    protected static void nSetActive(long handle, int which, boolean active) {
        ComponentRuntimeLog.log("HandTracking.nSetActive(" + handle + ", " + which + ", " + active + ")");
    }
}
