// Stand-in for the native VR runtime (libwvr_runtime): ARDeviceModule's native, which tells the
// runtime the client identity the AR service knows this module by.
package com.htc.vr.sdk.shadows;

import com.htc.vr.sdk.ARDeviceModule;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ARDeviceModule.class)
public class ShadowARDeviceModule {
    @Implementation
    protected void nativeSetClientIdentity(int hashCode) {
        ComponentRuntimeLog.log("ARDeviceModule.nativeSetClientIdentity(" + hashCode + ")");
    }
}
