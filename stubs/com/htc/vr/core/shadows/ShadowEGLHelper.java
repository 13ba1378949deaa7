// Stand-in for vrcore's EGL image natives behind EGLHelper (libvrcore): each call is printed with
// its arguments and kept in order; an image is a fresh handle, as the driver hands out.
package com.htc.vr.core.shadows;

import android.hardware.HardwareBuffer;

import com.htc.vr.core.EGLHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLHelper.class)
public class ShadowEGLHelper {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static final AtomicLong images = new AtomicLong();

    private static void log(String call) {
        System.out.println("[vrcore] " + call);
        calls.add(call);
    }

    @Implementation
    protected static void nInit() {
        log("nInit()");
    }

    @Implementation
    protected long nCreateImage(long display, long context, HardwareBuffer hardwareBuffer, boolean preserve) {
        long image = images.incrementAndGet();
        log("nCreateImage(" + display + ", " + context + ", " + hardwareBuffer + ", " + preserve + ") = " + image);
        return image;
    }

    @Implementation
    protected boolean nDestroyImage(long display, long image) {
        log("nDestroyImage(" + display + ", " + image + ")");
        return true;
    }

    @Implementation
    protected void nImageTargetTexture2DOES(int target, long image) {
        log("nImageTargetTexture2DOES(" + target + ", " + image + ")");
    }
}
