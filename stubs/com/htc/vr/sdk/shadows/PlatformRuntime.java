// Stand-in for the native VR runtime (libwvr_runtime) behind the SDK's Java platform classes
// (VRPlatform, RenderBase, OverlayComponentBridge, VRConfigServiceConnector, the JNI bridges):
// the shadows in this package hand every native call here, which prints it with its arguments and
// keeps it for the run to inspect. Values the runtime reports come from the fields below, set by
// the run; the up-calls the runtime makes are made by the harness through the objects it holds.
package com.htc.vr.sdk.shadows;

import android.graphics.Bitmap;

import com.htc.vr.sdk.VRCoreBridge;
import com.htc.vr.sdk.VRPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlatformRuntime {
    /** Values the runtime reports, given by the run. */
    public static int interactionMode = 0;
    public static int gazeTriggerType = 0;
    public static int sdkVersion = 0;
    public static boolean recordFlag = false;
    public static int atwActive = 0;
    public static int screenshotWidth = 8;
    public static int screenshotHeight = 8;

    /** What the runtime holds: the platform bridged by nativeSetJniBridge, the core actions. */
    public static VRPlatform platform = null;
    public static VRCoreBridge.Actions actions = null;
    private static int sNextDisplayId = 1;

    private static final List<String> sNames = new ArrayList<>();
    private static final List<Object[]> sArgs = new ArrayList<>();

    private PlatformRuntime() {}

    public static synchronized void call(String name, Object... args) {
        sNames.add(name);
        sArgs.add(args);
        StringBuilder line = new StringBuilder("[runtime] ").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(format(args[i]));
        }
        System.out.println(line.append(')'));
    }

    /** A frame the runtime renders, of the size the run gives. */
    public static Bitmap frame() {
        return Bitmap.createBitmap(screenshotWidth, screenshotHeight, Bitmap.Config.ARGB_8888);
    }

    static synchronized int nextDisplayId() {
        return sNextDisplayId++;
    }

    /** The arguments of the latest call of name, or null. */
    public static synchronized Object[] last(String name) {
        int i = sNames.lastIndexOf(name);
        return i < 0 ? null : sArgs.get(i);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(sNames);
    }

    public static synchronized void reset() {
        sNames.clear();
        sArgs.clear();
        platform = null;
        actions = null;
    }

    /** Arrays element-wise; the runtime's attribute objects by their public fields. */
    private static String format(Object value) {
        if (value == null) {
            return "null";
        }
        if (value.getClass().isArray()) {
            return Arrays.deepToString(new Object[] {value}).replaceAll("^\\[|\\]$", "");
        }
        if (!value.getClass().getName().startsWith("com.htc.vr.sdk.VRConfigServiceConnector$")) {
            return String.valueOf(value);
        }
        StringBuilder text = new StringBuilder("{");
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getName().startsWith("__robo")) {
                try {
                    text.append(text.length() == 1 ? "" : ", ").append(field.getName()).append('=').append(format(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return text.append('}').toString();
    }
}
