/*
 * Starts the RRClient activity through StartRRClient and checks touch and key input, the
 * presentation display and server config, reading native calls from PlatformRuntime.last. The
 * controller field is what close finishes after each test, so a test that starts a second activity
 * stores it there. idle advances the main looper clock, so posts delayed by up to that many
 * milliseconds run.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vr.sdk.shadows.PlatformRuntime;
import com.ralrinix.rrclient.RRClient;
import com.ralrinix.rrclient.StartRRClient;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VRActivityTest {
    private ActivityController<RRClient> controller;

    @After
    public void close() {
        StartRRClient.finish(controller);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aDragOnTheWindowMovesTheViewportAndAKeyReachesTheRuntime() throws Exception {
        controller = StartRRClient.start(null, "127.0.0.1", new Bundle(), false);
        RRClient activity = controller.get();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The touch goes down at three quarters of the width and moves to half, a drag left of a
        // quarter width, reported after 300 ms as the offset 0, -0.25, true.
        assertTrue(window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, size.x * 0.75f, 10, 0)));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, size.x * 0.5f, 10, 0));
        idle(300);
        assertArrayEquals(new Object[] {0f, -0.25f, true}, PlatformRuntime.last("VRPlatform.setViewportOffset"));

        // The down is consumed, and both the down and the up reach RenderBase with the DPAD_CENTER
        // code.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertArrayEquals(new Object[] {KeyEvent.KEYCODE_DPAD_CENTER}, PlatformRuntime.last("RenderBase.onNativeKeyDown"));
        assertArrayEquals(new Object[] {KeyEvent.KEYCODE_DPAD_CENTER}, PlatformRuntime.last("RenderBase.onNativeKeyUp"));
    }

    @Test
    public void presentationModeOpensOnAnHdmiDisplay() throws Exception {
        int id = ShadowDisplayManager.addDisplay("w1440dp-h800dp", "HDMI Screen");
        // A presentation display is an external one with the presentation flag.
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay", ClassParameter.from(int.class, id),
                ClassParameter.from(Consumer.class, (Consumer<DisplayConfig>) config -> {
                    config.type = Display.TYPE_EXTERNAL;
                    config.flags = Display.FLAG_PRESENTATION;
                }));
        Display hdmi = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(id);
        Bundle oem = new Bundle();
        // OEM config turns mirroring on at 30 fps; the last start argument is true here and false
        // for the later mirror-mode activity.
        oem.putString("mirrorContentEnable", "true");
        oem.putString("mirrorContentFps", "30");
        controller = StartRRClient.start(null, "127.0.0.1", oem, true);
        idle(300);
        // The presentation is the newest dialog and must show on the added HDMI display.
        VRPresentation presentation = (VRPresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertSame(hdmi, presentation.getDisplay());

        StartRRClient.event(controller, "clientReady");
        idle(500);
        ViewGroup main = controller.get().findViewById(com.htc.vr.R.id.presentation_main);
        // The monitor surface is the last child of presentation_main.
        SurfaceView monitor = (SurfaceView) main.getChildAt(main.getChildCount() - 1);
        SurfaceHolder holder = monitor.getHolder();
        // Each fake holder callback gets a 640x360 change and then a destroy, so a virtual display
        // is added and then removed.
        for (SurfaceHolder.Callback callback : shadowOf(monitor).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 1, 640, 360);
            callback.surfaceDestroyed(holder);
        }
        Object[] added = PlatformRuntime.last("VRPlatform.nativeVirtualDisplayAdd");
        // The add carries the 30 fps at index 2, and its value at index 3 is what the remove
        // receives.
        assertEquals(30, added[2]);
        assertEquals(added[3], PlatformRuntime.last("VRPlatform.nativeVirtualDisplayRemove")[0]);

        // Stopping hides the presentation, and the activity is resumed again before finish.
        controller.pause().stop();
        assertFalse(presentation.isShowing());
        controller.start().resume();

        // A later activity in mirror mode renders on the default display.
        StartRRClient.finish(controller);
        controller = StartRRClient.start(null, "127.0.0.1", new Bundle(), false);
        // mVRDisplay is static, so this shows that the earlier HDMI display did not stay selected.
        assertEquals(Display.DEFAULT_DISPLAY, RenderBase.mVRDisplay.getDisplayId());
    }

    @Test
    public void theAppReadsServerConfigAndStartsAnActivityAfterTheFadeOut() throws Exception {
        controller = StartRRClient.start(null, "127.0.0.1", new Bundle(), false);
        // Config set after start is still read, so the getters return the server's values at call
        // time.
        StartRRClient.server.configData.put("render_fps", "75");
        Bundle bundle = new Bundle();
        bundle.putInt("width", 1440);
        StartRRClient.server.configBundles.put("display", bundle);
        RRClient activity = controller.get();
        assertEquals("75", activity.getConfigData("render_fps"));
        assertEquals(1440, activity.getConfigBundle("display").getInt("width"));

        Intent next = new Intent(Intent.ACTION_VIEW);
        activity.startActivity(next);
        // startActivity enables the fade-out with the start-activity type and still starts the
        // intent.
        assertEquals(VRPlatform.FADEOUT_TYPE_STARTACTIVITY, PlatformRuntime.last("VRPlatform.nativeFadeOutEnable")[0]);
        assertSame(next, shadowOf(activity).getNextStartedActivity());
    }
}
