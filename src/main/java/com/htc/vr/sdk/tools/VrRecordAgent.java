package com.htc.vr.sdk.tools;

import android.content.Context;
import android.util.Log;

/**
 * Records the VR output when the runtime asks for it: prepare, start with a mode, stop. Stop is
 * safe to call when nothing runs.
 */
public class VrRecordAgent {
    private static final String TAG = "VrRecordAgent";

    private Context mContext = null;
    private boolean mRecording = false;

    public boolean prepare(Context context) {
        mContext = context;
        Log.d(TAG, "prepare " + context.getPackageName());
        return true;
    }

    public boolean start(int mode) {
        if (mContext == null || mRecording) {
            return false;
        }
        mRecording = true;
        Log.d(TAG, "start mode = " + mode);
        return true;
    }

    public void stop() {
        if (mRecording) {
            mRecording = false;
            Log.d(TAG, "stop");
        }
    }
}
