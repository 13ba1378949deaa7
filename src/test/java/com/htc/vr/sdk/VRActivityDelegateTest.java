/*
 * Starts the RRClient activity through StartRRClient and checks what its VR delegate forwards:
 * native calls recorded in PlatformRuntime.calls and server calls recorded in
 * StartRRClient.server.calls. Order is checked through positions in the one call list. since lets
 * a step be checked against only the calls that step added.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.htc.vr.sdk.shadows.PlatformRuntime;
import com.htc.vr.sdk.shadows.ShadowVRAndroidContext;
import com.ralrinix.rrclient.RRClient;
import com.ralrinix.rrclient.StartRRClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VRActivityDelegateTest {
    /**
     * Returns a subList view of the calls recorded from index from onward, so the size taken
     * before a step marks where that step's calls begin.
     */
    private static List<String> since(int from) {
        List<String> calls = PlatformRuntime.calls();
        return calls.subList(from, calls.size());
    }

    @Test
    public void forwardsTheActivityToDecoratorPlatformAndRenderBase() throws Exception {
        ActivityController<RRClient> controller = StartRRClient.start(null, "127.0.0.1", new Bundle(), false);

        // Created, started and resumed before the VRClient connected: RenderBase is replayed first, then the platform.
        List<String> runtime = PlatformRuntime.calls();
        assertTrue(runtime.indexOf("RenderBase.setFPSBitmap") < runtime.indexOf("VRPlatform.nativeOverlayInit"));
        assertTrue(runtime.indexOf("VRPlatform.nativeOverlayInit") < runtime.indexOf("VRPlatform.nativeOverlayOnResume"));
        // An exact list, so the server saw these five calls and no others, in this order.
        assertEquals(Arrays.asList("getApi 1", "registerClient 3.99.46 validate=false", "startServer false",
                "resumeServer", "notifyClientFocusd true"), StartRRClient.server.calls);

        int from = runtime.size();
        controller.get().onWindowFocusChanged(true);
        controller.get().onLowMemory();
        // Focus gain sends the recreate flag and a window resync, low memory sends one more call,
        // and nothing else is recorded.
        assertEquals(Arrays.asList("RenderBase.nativeSetRecreateFlag", "RenderBase.nativeResyncWindow",
                "RenderBase.nativeLowMemory"), since(from));

        from = PlatformRuntime.calls().size();
        StartRRClient.finish(controller);
        // containsAll checks only that the teardown calls are present, not their order.
        assertTrue(since(from).containsAll(Arrays.asList("VRPlatform.nativeOverlayOnPause", "VRPlatform.nativeEndJniBridge",
                "VRPlatform.nativeOverlayOnDestroy", "RenderBase.nativeQuit")));
        List<String> server = StartRRClient.server.calls;
        // The last three server calls must be suspend, stop and unregister, in that order.
        assertEquals(Arrays.asList("suspendServer", "stopServer", "unregisterClient"), server.subList(server.size() - 3, server.size()));
    }

    @Test
    public void theRecordScreenshotReachesTheOemServiceTheServerHandedOver() throws Exception {
        ActivityController<RRClient> controller = StartRRClient.start(null, "127.0.0.1", new Bundle(), false);
        // clientReady comes first, so the OEM service the server hands over is in place before the
        // screenshot.
        StartRRClient.event(controller, "clientReady");
        PlatformRuntime.platform.onScreenshotResult(VRPlatform.REQUEST_SCREENSHOT_BITMAP, Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        // A 4x2 bitmap for REQUEST_SCREENSHOT_BITMAP arrives at the OEM service as sendScreenshot
        // 4x2.
        assertEquals(Arrays.asList("sendScreenshot 4x2"), StartRRClient.server.oemService.received);
        StartRRClient.finish(controller);
    }

    @Test
    public void remoteCompositorReachesTheDoubleWideRenderer() throws Exception {
        System.setProperty("rrclient.compositor", "true");
        ActivityController<RRClient> controller;
        try {
            controller = StartRRClient.start(null, "127.0.0.1", new Bundle(), false);
        } finally {
            // The property is cleared in finally right after start, so it cannot reach later tests
            // even if start throws.
            System.clearProperty("rrclient.compositor");
        }
        // The served compositor reached the delegate's DoubleWideRenderer, whose layer got a surface.
        assertEquals(1, StartRRClient.compositor.getLayerSurfaces().size());
        // The context is reached through the private fields mDelegate, mVR and mVRContext, and its
        // shadow holds the renderer.
        VRAndroidContext context = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "mDelegate"), "mVR"), "mVRContext");
        DoubleWideRenderer renderer = Shadow.<ShadowVRAndroidContext>extract(context).renderer;
        // Drawing each eye once must complete without throwing.
        renderer.drawLeftEye(1);
        renderer.drawRightEye(2);
        StartRRClient.finish(controller);
    }
}
