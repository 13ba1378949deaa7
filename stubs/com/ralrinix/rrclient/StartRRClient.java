// The start: runs RRClient under Robolectric as the launcher starts it, with the stand-ins for the VR
// server, the OEM config and HUD services, the VR runtime and the stream engine, on what the user
// gives as system properties:
//   rrclient.config    a config.json, placed at external storage DirectPreview/config.json
//   rrclient.setip     the SetIP extra, "ip" or "ip:port" (127.0.0.1 when neither it nor config.json names an IP)
//   rrclient.oem       OEM config values the VR server relays, "key=value,key=value"; a value may hold
//                      commas (JSON, "x,y,z"): only a comma that starts the next key= ends it
//   rrclient.hasDevice the server's hasDevice (an external HMD display), default false
//   rrclient.compositor true: the server serves a compositor manager with one compositor (1440x1600 eyes)
//                      and useRemoteCompositor
//   rrclient.events    what happens next, ";"-separated: clientReady, renderReady, runtimeReady,
//                      controller:<connected>:<type>, loadConfigs, setConfigs:<Type>=<value>,
//                      pause, resume, shutdown, wait:<ms>; the user's touch:x1,y1>x2,y2 (a drag on the
//                      window) and key:<code>; the runtime's screenshot:<request code>, hud:<config values>
//                      and hudData:<terms>=<values> (comma-separated ints)
// It prints the app's log, the stand-ins' calls, the broadcasts the app sent and config.json afterwards. The tests start RRClient
// through start() and finish() too.
package com.ralrinix.rrclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.vr.core.VRCompositorInfo;
import com.htc.vr.core.server.CompositorManagerService;
import com.htc.vr.core.server.CompositorService;
import com.htc.vr.core.server.VRServer;
import com.htc.vr.core.server.VRService;
import com.htc.vr.hud.HUDSetting2_V1.HUDOutputService;
import com.htc.vr.sdk.shadows.PlatformRuntime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import vive.wave.vr.oem.data.config.VRConfigService;

@RunWith(RobolectricTestRunner.class)
public class StartRRClient {
    public static VRService.Server server;
    public static CompositorService compositor;
    private static boolean sResumed;

    public static File configFile() {
        return new File(Environment.getExternalStorageDirectory(), "DirectPreview/config.json");
    }

    /** Lets the main looper's clock run ms as the background threads run. */
    public static void run(long ms) throws InterruptedException {
        for (long i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Installs the stand-ins, places config.json, grants storage and starts RRClient until it opens the stream. */
    public static ActivityController<RRClient> start(String configJson, String setIp, Bundle oem, boolean hasDevice)
            throws Exception {
        ShadowLog.stream = System.out;
        // Frames come as the clock advances (wait:<ms>), not at every idle: RRClient asks for the next frame in each one.
        ShadowChoreographer.setPaused(true);
        ShadowRRClient.reset();
        PlatformRuntime.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new VRServer().register(app);
        server = new VRService.Server();
        server.hasDevice = hasDevice;
        server.oemConfig.putAll(oem);
        if (Boolean.getBoolean("rrclient.compositor")) {
            server.compositorManager = new CompositorManagerService();
            compositor = new CompositorService();
            server.compositorManager.registerCompositor(compositor, new VRCompositorInfo(2880, 1600, 90f, 1440, 1600).toBundle());
            server.clientConfiguration.putBoolean("useRemoteCompositor", true);
        }
        server.register(app);
        VRConfigService.Config oemService = new VRConfigService.Config();
        for (String key : oem.keySet()) {
            oemService.values.put(key, oem.getString(key));
        }
        oemService.register(app);
        new HUDOutputService.Output().register(app);

        configFile().getParentFile().mkdirs();
        if (configJson != null) {
            Files.write(configFile().toPath(), configJson.getBytes(StandardCharsets.UTF_8));
        }
        Intent intent = new Intent(app, RRClient.class);
        if (setIp != null) {
            intent.putExtra("SetIP", setIp);
        }
        ActivityController<RRClient> controller = Robolectric.buildActivity(RRClient.class, intent).setup();
        sResumed = true;
        // The VR server and VRClient connect through binder threads; the runtime holds the platform after that.
        for (int i = 0; i < 1000 && PlatformRuntime.platform == null; i++) {
            run(10);
        }
        ShadowRRClient.await("RRClientRun", 10000);
        return controller;
    }

    private static int[] ints(String list) {
        String[] items = list.split(",");
        int[] values = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = Integer.parseInt(items[i].trim());
        }
        return values;
    }

    /** A finger goes down at x1,y1 on the activity's window, drags to x2,y2, holds and lifts. */
    private static void drag(View window, String move) throws InterruptedException {
        String[] ends = move.split(">");
        int[] from = ints(ends[0]);
        int[] to = ints(ends[1]);
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        run(400);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** Runs one event as the runtime, the headset menu, the system or the user makes it. */
    public static void event(ActivityController<RRClient> controller, String event) throws Exception {
        String[] parts = event.trim().split(":", 2);
        RRClient activity = controller.get();
        switch (parts[0]) {
            case "clientReady": PlatformRuntime.platform.triggerClientReady(); break;
            case "renderReady": PlatformRuntime.platform.onRenderReady(); break;
            case "runtimeReady": PlatformRuntime.platform.onRuntimeReady(); break;
            case "controller": {
                String[] args = parts[1].split(":");
                PlatformRuntime.platform.onControllerConnected(Boolean.parseBoolean(args[0]), Integer.parseInt(args[1]));
                break;
            }
            case "loadConfigs": activity.loadConfigs(); break;
            case "setConfigs": {
                String[] setting = parts[1].split("=", 2);
                activity.setConfigs(setting[0], setting[1]);
                break;
            }
            case "pause": controller.pause(); sResumed = false; break;
            case "resume": controller.resume(); sResumed = true; break;
            case "shutdown": activity.sendBroadcast(new Intent("com.htc.vr.directpreview.agent.SHUTDOWN")); break;
            case "wait": run(Long.parseLong(parts[1])); break;
            case "touch": drag(activity.getWindow().getDecorView(), parts[1]); break;
            case "key": {
                int code = Integer.parseInt(parts[1]);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "screenshot": PlatformRuntime.platform.onScreenshotResult(Integer.parseInt(parts[1]), PlatformRuntime.frame()); break;
            case "hud": PlatformRuntime.platform.setHUDConfig(ints(parts[1])); break;
            case "hudData": {
                String[] data = parts[1].split("=", 2);
                int[] terms = ints(data[0]);
                PlatformRuntime.platform.setHUDOutputData(terms, ints(data[1]), terms.length);
                break;
            }
            default: throw new IllegalArgumentException("unknown event: " + event);
        }
        run(100);
    }

    /** Closes the activity as the system does once it finishes: pause, stop, destroy. */
    public static void finish(ActivityController<RRClient> controller) {
        if (sResumed) {
            controller.pause();
            sResumed = false;
        }
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String configPath = System.getProperty("rrclient.config");
        String configJson = configPath == null ? null : new String(Files.readAllBytes(new File(configPath).toPath()), StandardCharsets.UTF_8);
        String setIp = System.getProperty("rrclient.setip");
        if (setIp == null && (configJson == null || !new JSONObject(configJson).has("IP"))) {
            setIp = "127.0.0.1";
        }
        Bundle oem = new Bundle();
        for (String pair : System.getProperty("rrclient.oem", "").split(",(?=\\s*\\w+=)")) {
            if (pair.contains("=")) {
                oem.putString(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
            }
        }
        ActivityController<RRClient> controller = start(configJson, setIp, oem, Boolean.getBoolean("rrclient.hasDevice"));
        for (String event : System.getProperty("rrclient.events", "").split(";")) {
            if (!event.trim().isEmpty()) {
                System.out.println("=== event " + event.trim());
                event(controller, event);
            }
        }
        System.out.println("=== the run ends: the activity closes");
        finish(controller);
        System.out.println("=== VR server received: " + server.calls);
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("=== broadcast sent: " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        System.out.println("=== stream engine per-frame calls: " + ShadowRRClient.frameCalls());
        System.out.println("=== " + configFile() + ":");
        System.out.println(configFile().exists() ? new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8) : "(none)");
    }
}
