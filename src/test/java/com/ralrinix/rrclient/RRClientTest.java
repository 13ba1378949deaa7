/*
 * Starts RRClient through StartRRClient with a config JSON and an optional set-IP value, then
 * checks the native calls that ShadowRRClient records as strings such as "setRoomHeight(1.5)". The
 * tests cover how the RTSP URL is built and how loadConfigs passes each JSON setting to the
 * engine. They also cover how setConfigs writes the config file and when it finishes the activity,
 * loading after a late permission grant, and the shutdown and pause events. close finishes each
 * test's controller.
 */
package com.ralrinix.rrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RRClientTest {
    private ActivityController<RRClient> controller;

    /**
     * Either argument may be null: null configJson writes no settings, and null setIp leaves the
     * JSON's address in use.
     */
    private void start(String configJson, String setIp) throws Exception {
        controller = StartRRClient.start(configJson, setIp, new Bundle(), false);
    }

    @After
    public void close() {
        StartRRClient.finish(controller);
    }

    /**
     * Returns the calls made since index from, with logDebug entries removed so the assertions do
     * not depend on logging.
     */
    private static List<String> callsSince(int from) {
        List<String> calls = ShadowRRClient.calls();
        calls = calls.subList(from, calls.size());
        calls.removeIf(call -> call.startsWith("logDebug"));
        return calls;
    }

    @Test
    public void opensTheStreamNamedInConfigJson() throws Exception {
        start("{\"IP\":\"127.0.0.1\",\"Port\":8554}", null);
        assertEquals("RRClientOpenRTSPUrl(rtsp://127.0.0.1:8554/live)", ShadowRRClient.await("RRClientOpenRTSPUrl", 0));
    }

    @Test
    public void setIpWithAPortOverridesConfigJson() throws Exception {
        start("{\"IP\":\"127.0.0.2\",\"Port\":8554}", "127.0.0.1:9000");
        // A set-IP of the form host:port replaces both the IP and the Port given in the JSON.
        assertEquals("RRClientOpenRTSPUrl(rtsp://127.0.0.1:9000/live)", ShadowRRClient.await("RRClientOpenRTSPUrl", 0));
    }

    @Test
    public void setIpWithoutAPortKeepsTheDefaultPort() throws Exception {
        start(null, "127.0.0.1");
        // A set-IP without a port and no JSON gives port 554.
        assertEquals("RRClientOpenRTSPUrl(rtsp://127.0.0.1:554/live)", ShadowRRClient.await("RRClientOpenRTSPUrl", 0));
    }

    @Test
    public void loadConfigsHandsEachSettingToTheEngine() throws Exception {
        start("{\"IP\":\"127.0.0.1\",\"HMD\":\"focus3\",\"RenderWidth\":1920,\"RenderHeight\":1080,"
                + "\"RenderSizeScale\":0.9,\"RenderOverfillScale\":1.2,\"UseAutoPrecdictTime\":true,\"CtlPredictRate\":3,"
                + "\"HmdPredictRatio\":0.5,\"CtlPredictRatio\":0.25,\"MaxHmdPredictTimeInMs\":40,\"MaxCtlPredictTimeInMs\":30,"
                + "\"HmdPredict\":20,\"ControllerPredict\":15,\"RoomHeight\":1.5}", null);
        // loadConfigs is run again here so the calls it makes can be separated from those made at
        // startup.
        int from = ShadowRRClient.calls().size();
        controller.get().loadConfigs();
        // The predict times are given in ms and passed in seconds: HmdPredict 20 becomes 0.02 and
        // ControllerPredict 15 becomes 0.015, while the Max...InMs values stay in ms as 40.0 and
        // 30.0.
        assertEquals(Arrays.asList("setHmdDevice(focus3)", "setRenderTextureSize(1920, 1080)", "setRenderTargetScale(0.9)",
                "setRenderOverfillScale(1.2)", "setAutoPredict(true)", "setCtlPredictRate(3)", "setHmdPredictRatio(0.5)",
                "setCtlPredictRatio(0.25)", "setMaxHmdPredictTime(40.0)", "setMaxCtlPredictTime(30.0)",
                "setHmdPredictTime(0.02)", "setControllerPredictTime(0.015)", "setRoomHeight(1.5)"), callsSince(from));
    }

    @Test
    public void setConfigsSavesConfigJsonAndARenderSizeScaleRestartsTheApp() throws Exception {
        start("{\"IP\":\"127.0.0.1\",\"RoomHeight\":1.5}", null);
        RRClient activity = controller.get();
        activity.setConfigs("HmdPredict", "25");
        // Values arrive as strings and are written to the config file right away.
        activity.setConfigs("RoomHeight", "1.627");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(StartRRClient.configFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(25, saved.getInt("HmdPredict"));
        // 1.627 is saved as 1.62, cut to two decimals rather than rounded.
        assertEquals(1.62, saved.getDouble("RoomHeight"), 1e-6);
        assertFalse(activity.isFinishing());

        int from = ShadowRRClient.calls().size();
        activity.setConfigs("RenderSizeScale", "0.87");
        saved = new JSONObject(new String(Files.readAllBytes(StartRRClient.configFile().toPath()), StandardCharsets.UTF_8));
        // 0.87 is saved as 0.8, one decimal and again cut, not rounded.
        assertEquals(0.8, saved.getDouble("RenderSizeScale"), 1e-6);
        // Changing the render size scale stops and releases the client and then finishes the
        // activity.
        assertEquals(Arrays.asList("RRClientStop()", "RRClientRelease()"), callsSince(from));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configsLoadAfterALateGrantAndSaveWhenNoneWereLoaded() throws Exception {
        start("{\"IP\":\"127.0.0.1\",\"HMD\":\"focus3\"}", null);
        RRClient activity = controller.get();
        // as after a first launch that had to ask for storage: no grant yet, nothing loaded
        activity.mIsStoragePermission = false;
        activity.mJsonConfigs = null;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Request code 1 with all three results granted lets loadConfigs read the file again.
        activity.onRequestPermissionsResult(1, new String[3], new int[] {granted, granted, granted});
        int from = ShadowRRClient.calls().size();
        activity.loadConfigs();
        assertEquals("setHmdDevice(focus3)", callsSince(from).get(0));

        activity.mJsonConfigs = null;
        // Even with nothing loaded, the save keeps the file's HMD entry next to the new key, so
        // setConfigs adds to the file's contents rather than writing only the one key.
        activity.setConfigs("HmdPredict", "25");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(StartRRClient.configFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(25, saved.getInt("HmdPredict"));
        assertEquals("focus3", saved.getString("HMD"));
    }

    @Test
    public void theShutdownBroadcastStopsAndFinishes() throws Exception {
        start(null, "127.0.0.1");
        int from = ShadowRRClient.calls().size();
        StartRRClient.event(controller, "shutdown");
        // Shutdown only notifies the app stop and finishes; it makes no stop or release call.
        assertEquals(Arrays.asList("notifyAppStop()"), callsSince(from));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pauseStopsTheClient() throws Exception {
        start(null, "127.0.0.1");
        int from = ShadowRRClient.calls().size();
        StartRRClient.event(controller, "pause");
        // Pause stops the client away from the test thread, so the test waits up to 5000 ms for
        // the release call.
        ShadowRRClient.await("RRClientRelease", 5000);
        assertEquals(Arrays.asList("RRClientStop()", "RRClientRelease()"), callsSince(from));
    }
}
