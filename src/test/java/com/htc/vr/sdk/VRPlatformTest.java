/*
 * Builds VRPlatformImpl by hand on a bare Robolectric activity, with VRActivityDecorator and
 * RenderBase beside it, against in-process VRServer, VRService.Server and VRConfigService.Config
 * instances registered with the application. Tests fill the session server's OEM config and config
 * data, call a platform callback and read the arguments of the newest matching native call through
 * PlatformRuntime.last, with arg taking just the first argument. setUp clears what PlatformRuntime
 * recorded and registers the main and OEM servers. start registers the session server and builds
 * everything, so tests set config, window flags and extra services before calling it.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.vr.core.server.VRServer;
import com.htc.vr.core.server.VRService;
import com.htc.vr.hud.HUDSetting2_V1.HUDOutputService;
import com.htc.vr.sdk.overlay.VRPassThroughParameter;
import com.htc.vr.sdk.shadows.PlatformRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import vive.wave.vr.oem.data.config.VRConfigService;

@RunWith(RobolectricTestRunner.class)
public class VRPlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VRService.Server server = new VRService.Server();
    private final VRConfigService.Config oem = new VRConfigService.Config();
    private Activity activity;
    private VRActivityDecorator decorator;
    private RenderBase renderBase;
    private VRPlatformImpl platform;
    /**
     * Flags that start adds to the window; the secure test sets FLAG_SECURE before calling start.
     */
    private int windowFlags = 0;

    @Before
    public void setUp() {
        PlatformRuntime.reset();
        new VRServer().register(app);
        oem.register(app);
    }

    /** The activity, its session with the server and the platform, built as the delegate does. */
    private void start() {
        // Registered here rather than in setUp, after the test has filled its config.
        server.register(app);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme has to be set before setup creates the window.
        controller.get().setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        activity = controller.setup().get();
        // Added after the activity is built but before the decorator and platform see the window.
        activity.getWindow().addFlags(windowFlags);
        decorator = new VRActivityDecorator(activity);
        decorator.onCreate(null);
        // Lets the work decorator.onCreate posted to the main looper run before RenderBase and the
        // platform are made.
        idle();
        renderBase = new RenderBase(activity, null);
        platform = new VRPlatformImpl(activity, decorator, renderBase);
        // The platform is told it works with RenderBase before any lifecycle call reaches it.
        platform.setUsingRenderBaseActivity(true);
        renderBase.onCreate(null);
        platform.onCreate(null);
        platform.onResume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first argument of the newest recorded call of that name; last returns null for a
     * call never recorded, and this then throws NullPointerException.
     */
    private static Object arg(String call) {
        return PlatformRuntime.last(call)[0];
    }

    /**
     * A 4x2 PNG encoded as Base64, the form the image entries of the config take.
     */
    private static String image() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void oemConfigReachesTheRuntimeBeforeRenderOnClientReadyAndOnRenderReady() throws Exception {
        Bundle c = server.oemConfig;
        // The block_bg color #FF8000 has 0x80 as its green byte, which arrives as 128/255.
        c.putString("overlay_property", "{\"gaze\":{\"enable\":1},\"loading\":{\"enable\":0},\"block_bg\":{\"enable\":1,\"color\":\"#FF8000\"}}");
        c.putString("overlayControllerPosition", "0.1,-0.2,0.3");
        c.putString("battery_indicator", "{\"show\":1}");
        // The beam start color has eight hex digits, and its last pair, 80, gives alpha 128/255.
        // The absent end color gives alpha 0, and the six-digit pointer color gives alpha 1.
        c.putString("controller_property", "{\"beam\":{\"start_width\":1,\"end_width\":2,\"length\":3,\"start_color\":\"#FF000080\"},"
                + "\"pointer\":{\"diameter\":4,\"distance\":5,\"color\":\"#00FF00\"},\"arm\":{\"head_to_elbow_offset\":[1,2,3],"
                + "\"elbow_to_wrist_offset\":[4,5,6],\"wrist_to_controller_offset\":[7,8,9],\"elbow_pitch_angle_offset\":[1,1,1],"
                + "\"elbow_pitch_angle_min\":-10,\"elbow_pitch_angle_max\":10,\"elbow_yaxis_raise_height\":0.5,\"elbow_zaxis_raise_depth\":0.25}}");
        c.putString("performance_property", "{\"policy\":");
        // gpuUsageHeavy 91 comes through, while mFpsToFoveationHigh, absent here, takes 0.95.
        c.putString("adaptiveQuality_property", "{\"cpuUsageToLv3\":80,\"cpuUsageToLv2\":60,\"cpuUsageToLv1\":40,\"gpuUsageToLv3\":81,"
                + "\"gpuUsageToLv2\":61,\"gpuUsageToLv1\":41,\"cpuUsageHeavy\":90,\"gpuUsageHeavy\":91,\"checkPerformanceLevelInterval\":5,"
                + "\"checkRenderingQualityFrequency\":6,\"keepOnMaxLevelTimeSec\":7,\"movingAverageSize\":8,\"useRatioOfFps\":true}");
        // There is one set of foveation keys, so the first config is present and the second is
        // not.
        c.putString("foveation_setting", "{\"foveation_focalX\":0.1,\"foveation_focalY\":0.2,\"foveation_gainX\":1,\"foveation_gainY\":2,\"foveation_area\":3,\"foveation_minimum\":4}");
        c.putString("stencilmesh_config", "{\"enable\":true,\"center\":[0.5,0.25],\"radius\":[2,3]}");
        c.putString("neckmodel_property", "{\"svr_vertical_offset\":1,\"svr_horizontal_offset\":2,\"wvr_vertical_offset\":0.5,\"wvr_horizontal_offset\":0.75}");
        c.putString("controller_singleBeam", "{\"enable\":false}");
        // auto_passthrough_effect 1 and the single-beam enable false are checked after client
        // ready, as native effect 1 and beam policy false.
        c.putString("auto_passthrough_effect", "1");
        // fadeout_duration serves the start-activity fade, and fadeout_duration_OEM serves the
        // close-activity fade.
        c.putString("fadeout_duration", "5");
        c.putString("fadeout_duration_OEM", "7");
        c.putString("boundary_blur", "{\"enable\":false}");
        c.putString("virtualWallTileImage", image());
        c.putString("virtualWallCameraImage", image());
        c.putString("scaledTile", "1.5");
        c.putString("scaledCamera", "2.5");
        c.putString("extendHeight", "0.5");
        // boundary_transparency 30 arrives in the chaperone call as 0.7.
        c.putString("boundary_transparency", "30");
        c.putString("screen_recording_indicator_image", image());
        c.putString("passthrough_controller_indicator_left_image", image());
        c.putString("passthrough_controller_indicator_left_pose", "{\"pose\":[1,2,3,0,0,0,1]}");
        oem.values.put("watchdog_config", "{\"default_timeout_ms\":1,\"default_warning_ms\":2,\"submit_timeout_ms\":3,\"submit_warning_ms\":4,\"unity_timeout_ms\":5,\"unity_warning_ms\":6}");
        // Only the pass-through property lives in config data; its end position, not given, comes
        // out as 40.
        server.configData.put("passthrough_overlay_property", "{\"enable\":true,\"fadein\":{\"beginPosition\":1},\"crop_area\":{},\"scale\":{\"widthRatio\":2},\"pose\":{\"translation\":[1,2,3]}}");
        start();
        // Native calls name the activity by its identity hash code, so that is what their context
        // arguments are compared with.
        int ctx = System.identityHashCode(activity);

        // After the verify callback with false, the newest recorded calls carry the settings
        // checked below.
        platform.onVrEnvironmentVerifyCompleted(false);
        VRConfigServiceConnector.OverlayAttribute overlay = (VRConfigServiceConnector.OverlayAttribute) arg("VRPlatform.nativeSetOverlayAttributeClass");
        assertEquals(1, overlay.mEnableGaze);
        assertEquals(0, overlay.mEnableLoading);
        assertEquals(128 / 255f, overlay.mBlockBGColorG, 1e-6);
        // The comma-separated controller position arrives as three floats.
        assertArrayEquals(new Object[] {0.1f, -0.2f, 0.3f}, PlatformRuntime.last("VRPlatform.nativeSetControllerTranslation"));
        assertEquals(1, arg("VRPlatform.nativeSetBatteryShowHidePolicy"));
        VRConfigServiceConnector.ControllerBeamAttribute beam = (VRConfigServiceConnector.ControllerBeamAttribute) arg("VRPlatform.nativeSetControllerBeamAttributeClass");
        assertEquals(3f, beam.mLength, 0);
        assertEquals(128 / 255f, beam.mStartColorA, 1e-6);
        assertEquals(0f, beam.mEndColorA, 0);
        assertEquals(1f, ((VRConfigServiceConnector.ControllerPointAttribute) arg("VRPlatform.nativeSetControllerPointAttributeClass")).mPointColorA, 0);
        VRConfigServiceConnector.ControllerArmModelAttribute arm = (VRConfigServiceConnector.ControllerArmModelAttribute) arg("VRPlatform.nativeSetArmModel");
        assertEquals(9f, arm.mWristToControllerOffsetZ, 0);
        assertEquals(0.25f, arm.mElbowZAxisRaiseDepth, 0);
        // The same arm model object goes to both native calls.
        assertEquals(arm, arg("VRPlatform.nativeSetControllerArmModeAttributeClass"));
        // A malformed performance_property sends the defaults with adaptive quality disabled.
        VRConfigServiceConnector.PerformanceConfigAttribute performance = (VRConfigServiceConnector.PerformanceConfigAttribute) arg("VRPlatform.nativeSetPerformanceAttribute");
        assertEquals(1, performance.policy);
        assertEquals("f0", performance.render_cpu_affinity_mask);
        assertTrue(performance.disable_adaptive_quality);
        VRConfigServiceConnector.AdaptiveQualityAttribute aq = (VRConfigServiceConnector.AdaptiveQualityAttribute) arg("VRPlatform.nativeSetAdaptiveQualityAttribute");
        assertEquals(91, aq.mGpuUsageHeavy);
        assertEquals(0.95f, aq.mFpsToFoveationHigh, 0);
        // Absent from the relayed config, the watchdog comes from the OEM config service.
        assertEquals(6, ((VRConfigServiceConnector.WatchDogConfig) arg("VRPlatform.nativeSetWatchDogConfig")).mUnityWarningMs);
        VRConfigServiceConnector.FoveationConfig foveation = (VRConfigServiceConnector.FoveationConfig) arg("VRPlatform.nativeSetFoveationConfig");
        assertTrue(foveation.is1stConfigPresent);
        assertFalse(foveation.is2ndConfigPresent);
        assertEquals(4.0, foveation.minimum, 0);
        VRConfigServiceConnector.StencilMeshConfigAttribute stencil = (VRConfigServiceConnector.StencilMeshConfigAttribute) arg("VRPlatform.nativeSetStencilMeshConfig");
        assertTrue(stencil.enable);
        assertArrayEquals(new float[] {2, 3}, stencil.radius, 0);

        // After client ready, the newest calls hold the pass-through, neck model, beam and auto
        // pass-through values.
        PlatformRuntime.platform.triggerClientReady();
        VRPassThroughParameter passThrough = (VRPassThroughParameter) arg("VRPlatform.nativeSetPassThroughAttribute");
        assertTrue(passThrough.mEnable);
        assertEquals(1, passThrough.mBeginPosition);
        assertEquals(40, passThrough.mEndPosition);
        assertEquals(2f, passThrough.mWidthScale, 0);
        assertArrayEquals(new float[] {1, 2, 3}, passThrough.mTranslation, 0);
        // The wvr offsets 0.5 and 0.75 are sent, not the svr pair 1 and 2.
        assertArrayEquals(new Object[] {0.5f, 0.75f}, PlatformRuntime.last("VRConfigServiceConnector.nativeSetNeckModelOffset"));
        assertArrayEquals(new Object[] {ctx, false}, PlatformRuntime.last("VRPlatform.nativeSetBeamPolicy"));
        assertArrayEquals(new Object[] {ctx, 1}, PlatformRuntime.last("VRPlatform.nativeSetAutoPassthroughEffect"));
        assertEquals(5, VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY));
        assertEquals(7, VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY));
        platform.setFadeOutEnable(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY);
        // Enabling the close-activity fade sends the duration 7 read from fadeout_duration_OEM.
        assertArrayEquals(new Object[] {2, 7}, PlatformRuntime.last("VRPlatform.nativeFadeOutEnable"));
        // The record bitmap is polled with Thread.sleep rather than a looper idle, for up to 100
        // tries of 20 ms, about two seconds, and the chaperone call is read only after that.
        for (int i = 0; i < 100 && PlatformRuntime.last("VRPlatform.nativeRecordBitmap") == null; i++) {
            Thread.sleep(20);
        }
        Object[] wall = PlatformRuntime.last("VRPlatform.nativeCustomizeChaperone");
        // Both wall images are present, with scales 1.5 and 2.5, height 0.5 and the transparency
        // as 0.7.
        assertEquals(Arrays.asList(ctx, true, true, 1.5f, 2.5f, 0.5f, 0.7f, false), Arrays.asList(wall));
        // Arguments 2 to 4 of the record bitmap call are all zero.
        assertArrayEquals(new Object[] {0f, 0f, 0f}, Arrays.copyOfRange(PlatformRuntime.last("VRPlatform.nativeRecordBitmap"), 2, 5));

        platform.onRenderReady();
        // Render ready sends the boundary_blur enable value, false.
        assertEquals(false, arg("VRPlatform.nativeSetBoundaryBlurConfig"));
        // The seven numbers of the left indicator pose arrive as doubles, and the 3 passed here
        // comes through as the fourth argument.
        platform.onControllerConnected(true, 3);
        Object[] indicator = PlatformRuntime.last("VRPlatform.nativePassthroughIndicator");
        assertArrayEquals(new double[] {1, 2, 3, 0, 0, 0, 1}, (double[]) indicator[2], 0);
        assertEquals(3, indicator[3]);
    }

    @Test
    public void lifecycleFansOutAndTouchDragsMoveTheViewport() {
        start();
        int ctx = System.identityHashCode(activity);
        // start makes this platform the one PlatformRuntime holds, and destroying the overlay
        // clears it.
        assertEquals(platform, PlatformRuntime.platform);
        assertEquals(ctx, arg("VRPlatform.nativeOverlayInit"));
        // Screenshot init is false for an ordinary window and true for a FLAG_SECURE window in the
        // secure test below.
        assertEquals(false, arg("VRPlatform.nativeScreenshotInit"));
        assertTrue(PlatformRuntime.calls().containsAll(Arrays.asList("VRPlatform.nativeOverlayOnResume", "VRJniBridge.onVRActivityResume")));

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        long t = SystemClock.uptimeMillis();
        // The touch is consumed, and once the looper is idled the offset is still 0, 0, false.
        assertTrue(platform.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, size.x * 0.75f, 10, 0)));
        idle();
        assertArrayEquals(new Object[] {0f, 0f, false}, PlatformRuntime.last("VRPlatform.setViewportOffset"));
        platform.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, size.x * 0.5f, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Dragging from three quarters to half of the width moves the offset to -0.25 with true
        // after 300 ms.
        assertArrayEquals(new Object[] {0f, -0.25f, true}, PlatformRuntime.last("VRPlatform.setViewportOffset"));
        platform.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, size.x * 0.5f, 10, 0));
        // After the up, a move without a new down leaves the offset at 0, 0, false.
        platform.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, size.x * 0.75f, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(new Object[] {0f, 0f, false}, PlatformRuntime.last("VRPlatform.setViewportOffset"));

        // The calls run as pause, destroy and overlay destroy, in that order, and the overlay
        // destroy names this activity's context.
        platform.onPause();
        platform.onDestroy();
        platform.onOverlayDestroy();
        assertTrue(PlatformRuntime.calls().containsAll(Arrays.asList("VRPlatform.nativeOverlayOnPause",
                "VRJniBridge.onVRActivityPause", "VRPlatform.nativeEndJniBridge", "VRJniBridge.onVRActivityDestroy")));
        assertEquals(ctx, arg("VRPlatform.nativeOverlayOnDestroy"));
        assertNull(PlatformRuntime.platform);
    }

    @Test
    public void renderBaseShowsTheMirrorLayoutAndDropsTheLogoOnClientReady() {
        // Mirror content turns on the layout with the surface and logo checked below.
        server.oemConfig.putString("mirrorContentEnable", "true");
        start();
        renderBase.onResume();
        // Idling five seconds before verification shows the waiting toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("Waiting VR environment verify for launch", ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.htc.vr.R.id.message)).getText().toString());

        platform.onVrEnvironmentVerifyCompleted(false);
        // The first child of the content view holds the surface first and the logo second.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView surface = (SurfaceView) frame.getChildAt(0);
        ImageView logo = (ImageView) frame.getChildAt(1);
        assertEquals(com.htc.vr.R.drawable.loading_logo_pure_blue, shadowOf(logo.getDrawable()).getCreatedFromResId());

        SurfaceHolder holder = surface.getHolder();
        // A 640x360 change with format 1 marks the static surface ready and resizes native
        // rendering to those values.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 1, 640, 360);
        }
        assertTrue(RenderBase.mIsSurfaceReady);
        assertEquals(Arrays.asList(640, 360, 1), Arrays.asList(PlatformRuntime.last("RenderBase.onNativeResize")).subList(0, 3));

        // recordFlag is static, so it is set for client ready and cleared again before the next
        // steps.
        PlatformRuntime.recordFlag = true;
        platform.triggerClientReady();
        // The logo stays right after client ready and is removed, with its drawable cleared,
        // within 500 ms.
        assertEquals(2, frame.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, frame.getChildCount());
        assertNull(logo.getDrawable());
        PlatformRuntime.recordFlag = false;

        // Keep-screen-on commands are handled on the main looper, so the looper is idled before
        // each flag check.
        RenderBase.sendMessage(RenderBase.COMMAND_SET_KEEP_SCREEN_ON, 1);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        RenderBase.sendMessage(RenderBase.COMMAND_SET_KEEP_SCREEN_ON, 0);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Closing sends a back-key up (code 4) and nativeOnBackKey, then finishes the activity
        // once the looper runs.
        platform.closeVrActivity();
        assertEquals(4, arg("RenderBase.onNativeKeyUp"));
        assertNotNull(PlatformRuntime.last("RenderBase.nativeOnBackKey"));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotsGoToAPngWithABroadcastAndHudOutputReachesTheHudService() throws Exception {
        // Registered before start, so the service is in place when the platform is built.
        HUDOutputService.Output hud = new HUDOutputService.Output();
        hud.register(app);
        start();

        // The screenshot is saved as a PNG named Screenshot_ followed by eight digits, a dash and
        // six digits, and a broadcast carrying its path announces it.
        assertTrue(platform.takeScreenshotForUT());
        idle();
        Intent saved = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.htc.ACTION_SCREENSHOT_SAVED", saved.getAction());
        File png = new File(saved.getStringExtra("file_location"));
        assertTrue(png.getName().matches("Screenshot_\\d{8}-\\d{6}\\.png") && png.length() > 0);

        // HUD output sent before any HUD config reaches no one.
        platform.setHUDOutputData(new int[] {1}, new int[] {2}, 1);
        assertTrue(hud.received.isEmpty());
        platform.setHUDConfig(new int[] {3, 4});
        // The length of the config array, 2, goes to native as the second argument.
        assertEquals(2, PlatformRuntime.last("VRPlatform.nativeSetHUDConfig")[1]);
        idle();
        // With a count of 2, only the first two of the three given terms and values are sent.
        platform.setHUDOutputData(new int[] {10, 11, 12}, new int[] {20, 21, 22}, 2);
        Bundle log = hud.received.get(0);
        assertEquals(1, log.getInt("ACTION"));
        assertEquals(activity.getPackageName(), log.getString("packageName"));
        assertEquals(Arrays.asList(10, 11), log.getIntegerArrayList("terms"));
        assertEquals(Arrays.asList(20, 21), log.getIntegerArrayList("values"));
        // Request code 2 sends the bitmap to the HUD service as a screenshot action with its
        // bytes.
        platform.onScreenshotResult(2, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertEquals(VRPlatform.HUD_OUTPUT_ACTION_SCREENSHOT, hud.received.get(1).getInt("ACTION"));
        assertNotNull(hud.received.get(1).getByteArray("bitmap"));

        // After pause, HUD output is dropped, so the service still holds two bundles.
        platform.onPause();
        platform.setHUDOutputData(new int[] {1}, new int[] {2}, 1);
        assertEquals(2, hud.received.size());
    }

    @Test
    public void recordScreenshotsOfASecureWindowAreDropped() {
        // FLAG_SECURE makes screenshot init true and keeps record screenshots from the OEM
        // service, even with its binder set and the client ready.
        windowFlags = WindowManager.LayoutParams.FLAG_SECURE;
        start();
        assertEquals(true, arg("VRPlatform.nativeScreenshotInit"));
        platform.onOemBinderChanged(server.oemService);
        platform.triggerClientReady();
        platform.onScreenshotResult(VRPlatform.REQUEST_SCREENSHOT_BITMAP, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertTrue(server.oemService.received.isEmpty());
    }

    @Test
    public void jsonParsersAndSignatureCheck() throws Exception {
        start();
        // The up vector lands in the mForward fields, and a plane without up, right and
        // FloatingDistance parses to null.
        VRPlatform.TouchDotMovingPlaneInfo plane = platform.ParseTDMPlaneInfoByArray(("{\"center\":{\"x\":1,\"y\":2,\"z\":3},"
                + "\"up\":{\"x\":0,\"y\":1,\"z\":0},\"right\":{\"x\":1,\"y\":0,\"z\":0},\"FloatingDistance\":2.5}").getBytes());
        assertEquals(3f, plane.mCenterZ, 0);
        assertEquals(1f, plane.mForwardY, 0);
        assertEquals(2.5f, plane.mFloatingDistance, 0);
        assertNull(platform.ParseTDMPlaneInfoByArray("{\"center\":{\"x\":1,\"y\":2,\"z\":3}}".getBytes()));

        String levels = "\"BatteryLevel\":[{\"min\":0,\"max\":50,\"path\":\"low.png\"},{\"min\":51,\"max\":100,\"path\":\"high.png\"}]}";
        // LevelCount must equal the number of levels: 2 parses, while 3 or 0 gives null.
        VRPlatform.BatteryLevelInfo[] battery = platform.ParseBatteryLevelInfoByArray(("{\"LevelCount\":2," + levels).getBytes());
        assertEquals(51, battery[1].mMinRatio);
        assertEquals("high.png", battery[1].mTexturePath);
        assertNull(platform.ParseBatteryLevelInfoByArray(("{\"LevelCount\":3," + levels).getBytes()));
        assertNull(platform.ParseBatteryLevelInfoByArray(("{\"LevelCount\":0," + levels).getBytes()));

        byte[] cert = {1, 2, 3, (byte) 0xA0};
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.hud";
        info.signatures = new Signature[] {new Signature(cert)};
        shadowOf(app.getPackageManager()).installPackage(info);
        // checkSignature expects the lowercase hex SHA-1 of the signing certificate, and a wrong
        // hash or a missing package gives false.
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert)) {
            sha1.append(String.format("%02x", b));
        }
        assertTrue(platform.checkSignature("com.example.hud", sha1.toString()));
        assertFalse(platform.checkSignature("com.example.hud", "00"));
        assertFalse(platform.checkSignature("com.example.absent", sha1.toString()));
    }
}
