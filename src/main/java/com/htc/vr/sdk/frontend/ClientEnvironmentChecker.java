package com.htc.vr.sdk.frontend;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Applies the server's view of the client's environment to the activity window: in ultra-low
 * power mode the screen is dimmed to its lowest brightness, otherwise the system brightness
 * applies.
 */
public class ClientEnvironmentChecker {
    private static final String TAG = "ClientEnvironmentChecker";

    private final Activity mActivity;

    public ClientEnvironmentChecker(Activity activity) {
        mActivity = activity;
    }

    public void setDimScreen(boolean ultralowmode) {
        Window window = mActivity.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = ultralowmode
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
        Log.d(TAG, "setDimScreen " + ultralowmode);
    }
}
