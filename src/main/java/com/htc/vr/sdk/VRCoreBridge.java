package com.htc.vr.sdk;

import android.app.Activity;
import android.os.ParcelFileDescriptor;

/**
 * Hands the native runtime the activity's lifecycle and the way to open its server connection.
 */
public class VRCoreBridge {
    /** The native runtime calls makeConnection when it needs a connection to the VR server. */
    public interface Actions {
        ParcelFileDescriptor makeConnection();
    }

    public static native void setActions(Actions actions);
    public static native void notifyActivityCreate(Activity activity);
    public static native void notifyActivityResume();
    public static native void notifyActivityPause();
}
