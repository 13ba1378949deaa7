package com.htc.vr.sdk;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;

/**
 * Turns touch drags into the viewport offset of each eye. A touch that starts on the left half of
 * the display moves the left eye, one on the right half the right eye; the offset is the drag
 * along the eyes' axis divided by the display's length on that axis. An SVR display is mounted
 * rotated, so its eyes lie along y instead of x.
 */
public class VRViewportWorker implements Runnable {
    private static final String TAG = "VRViewportWorker";

    private final Display mDisplay;
    private final boolean mIsSVR;
    /** Per pointer id: [0] where it went down, [1] where it has moved to ((0,0) until it moves). */
    private final SparseArray<PointF[]> mTouchPoints = new SparseArray<PointF[]>();

    public VRViewportWorker(Display display, boolean isSVR) {
        mDisplay = display;
        mIsSVR = isSVR;
    }

    public synchronized int getTouchPointSize() {
        return mTouchPoints.size();
    }

    public synchronized void clearTouchPoint() {
        mTouchPoints.clear();
    }

    public synchronized void addTouchPoint(int pointerId, PointF[] pts) {
        mTouchPoints.put(pointerId, pts);
    }

    public synchronized PointF[] getTouchPoint(int pointerId) {
        return mTouchPoints.get(pointerId);
    }

    public synchronized void setMovePoint(int pointerId, float x, float y) {
        PointF[] pts = mTouchPoints.get(pointerId);
        if (pts != null) {
            pts[1].set(x, y);
        }
    }

    @Override
    public synchronized void run() {
        Point size = new Point();
        mDisplay.getRealSize(size);
        float length = mIsSVR ? size.y : size.x;
        float left = 0, right = 0;
        boolean moved = false;
        for (int i = 0; i < mTouchPoints.size(); i++) {
            PointF[] pts = mTouchPoints.valueAt(i);
            if (pts[1].x == 0 && pts[1].y == 0) {
                continue;
            }
            moved = true;
            float start = mIsSVR ? pts[0].y : pts[0].x;
            float offset = ((mIsSVR ? pts[1].y : pts[1].x) - start) / length;
            if (start < length / 2) {
                left = offset;
            } else {
                right = offset;
            }
        }
        Log.d(TAG, "viewport offset left = " + left + " right = " + right + " enable = " + moved);
        VRPlatform.setViewportOffset(left, right, moved);
    }
}
