/*
 * Turns the relayed config into a MirrorScreenSetting and pushes it to the one registered
 * callback. The base class stores the Bundle first, at environment verification and at each config
 * change, and only then is the setting rebuilt, so the callback sees the newest values. A callback
 * registered later gets nothing until the next of these events.
 */
package com.htc.vr.sdk;

import android.os.Bundle;
import android.util.Log;

/**
 * Reads the mirror-screen setting from the relayed config ("mirrorContentEnable" "true"/"false",
 * "mirrorContentFps" an int) and hands it to the registered callback each time the config is
 * (re)read.
 */
public class VRMiracastConnector extends VRBaseServiceConnector {
    private static final String TAG = "VRMiracastConnector";

    public interface Callback {
        void onGetMirrorScreenSettingFinish(MirrorScreenSetting setting);
    }

    public static class MirrorScreenSetting {
        public boolean mirrorContentEnable = false;
        public int mirrorContentFps = 0;
    }

    /**
     * Only one callback is kept: registering again replaces it, and null stops notifications.
     */
    private Callback mCallback = null;

    public VRMiracastConnector(VRActivityDecorator decorator) {
        mDecorator = decorator;
    }

    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean result) {
        // super runs first so mBundle is filled from the decorator before the values are read.
        super.onVrEnvironmentVerifyCompleted(result);
        notifyMirrorScreenSetting();
    }

    @Override
    public void onConfigChanged(Bundle config) {
        super.onConfigChanged(config);
        notifyMirrorScreenSetting();
    }

    private void notifyMirrorScreenSetting() {
        MirrorScreenSetting setting = new MirrorScreenSetting();
        // parseBoolean ignores case and gives true only for "true". Any other text, or no config
        // at all, gives false.
        setting.mirrorContentEnable = Boolean.parseBoolean(getConfigValue("mirrorContentEnable", "false"));
        try {
            // On text that is not an int, the field default of 0 stays. For example, "30.5" logs a
            // warning and sends fps 0.
            setting.mirrorContentFps = Integer.parseInt(getConfigValue("mirrorContentFps", "0"));
        } catch (NumberFormatException e) {
            Log.w(TAG, "mirrorContentFps is not a number: " + e);
        }
        Log.d(TAG, "mirror content enable = " + setting.mirrorContentEnable + " fps = " + setting.mirrorContentFps);
        if (mCallback != null) {
            mCallback.onGetMirrorScreenSettingFinish(setting);
        }
    }
}
