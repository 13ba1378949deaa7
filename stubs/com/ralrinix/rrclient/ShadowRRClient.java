// Stand-in for RRClient's stream engine (libnative-wvr-jni: RTSP client, decoder and renderer): a
// shadow of RRClient's natives that prints each call with its arguments and keeps it for the run.
// No stream is received here, so a wait for a decoded frame times out after a frame interval; the
// per-frame calls (frame wait, texture stamp, render notify, vsync) are counted, not printed.
package com.ralrinix.rrclient;

import android.content.res.AssetManager;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(RRClient.class)
public class ShadowRRClient extends ShadowActivity {
    private static final long FRAME_WAIT_MS = 100;
    private static final List<String> sCalls = new ArrayList<>();
    private static final Map<String, Integer> sFrameCalls = new TreeMap<>();

    private static void call(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String text = line.append(')').toString();
        System.out.println("[native-wvr-jni] " + text);
        synchronized (sCalls) {
            sCalls.add(text);
            sCalls.notifyAll();
        }
    }

    private static void frameCall(String name) {
        synchronized (sFrameCalls) {
            sFrameCalls.merge(name, 1, Integer::sum);
        }
    }

    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<>(sCalls);
        }
    }

    public static Map<String, Integer> frameCalls() {
        synchronized (sFrameCalls) {
            return new TreeMap<>(sFrameCalls);
        }
    }

    /** Waits until a call starting with prefix has come, as the engine's threads make them. */
    public static String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (sCalls) {
            while (true) {
                for (String text : sCalls) {
                    if (text.startsWith(prefix)) {
                        return text;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                sCalls.wait(left);
            }
        }
    }

    public static void reset() {
        synchronized (sCalls) {
            sCalls.clear();
        }
        synchronized (sFrameCalls) {
            sFrameCalls.clear();
        }
    }

    @Implementation protected boolean RRClientOpenRTSPUrl(String host) { call("RRClientOpenRTSPUrl", host); return true; }
    @Implementation protected void RRClientRun() { call("RRClientRun"); }
    @Implementation protected void RRClientStop() { call("RRClientStop"); }
    @Implementation protected void RRClientRelease() { call("RRClientRelease"); }
    @Implementation protected void initJNIContext(AssetManager assets) { call("initJNIContext", assets != null); }
    @Implementation protected void initRenderContext() { call("initRenderContext"); }
    @Implementation protected void RRInit(boolean writePermission) { call("RRInit", writePermission); }
    @Implementation protected void setLeftDecoderWindow(Surface surface) { call("setLeftDecoderWindow", surface != null); }
    @Implementation protected void setRightDecoderWindow(Surface surface) { call("setRightDecoderWindow", surface != null); }
    @Implementation protected void logDebug(String logStr) { call("logDebug", logStr); }
    @Implementation protected void notifyAppStop() { call("notifyAppStop"); }
    @Implementation protected int wvrGetTextureHandle(int layer) { call("wvrGetTextureHandle", layer); return layer + 1; }
    @Implementation protected void RRVersionInfo(String versionName) { call("RRVersionInfo", versionName); }
    @Implementation protected void setHmdDevice(String hmdDevice) { call("setHmdDevice", hmdDevice); }
    @Implementation protected void setRenderTextureSize(int width, int height) { call("setRenderTextureSize", width, height); }
    @Implementation protected void setRenderTargetScale(float scale) { call("setRenderTargetScale", scale); }
    @Implementation protected void setRenderOverfillScale(float scale) { call("setRenderOverfillScale", scale); }
    @Implementation protected void setAutoPredict(boolean useAuto) { call("setAutoPredict", useAuto); }
    @Implementation protected void setCtlPredictRate(int rate) { call("setCtlPredictRate", rate); }
    @Implementation protected void setHmdPredictRatio(float ratio) { call("setHmdPredictRatio", ratio); }
    @Implementation protected void setCtlPredictRatio(float ratio) { call("setCtlPredictRatio", ratio); }
    @Implementation protected void setHmdPredictTime(float time) { call("setHmdPredictTime", time); }
    @Implementation protected void setControllerPredictTime(float time) { call("setControllerPredictTime", time); }
    @Implementation protected void setMaxHmdPredictTime(float time) { call("setMaxHmdPredictTime", time); }
    @Implementation protected void setMaxCtlPredictTime(float time) { call("setMaxCtlPredictTime", time); }
    @Implementation protected void setRoomHeight(float height) { call("setRoomHeight", height); }

    @Implementation
    protected void waitDecodeFinished() {
        frameCall("waitDecodeFinished");
        try {
            Thread.sleep(FRAME_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation protected void stampUpdateTexture() { frameCall("stampUpdateTexture"); }
    @Implementation protected void notifyRender() { frameCall("notifyRender"); }
    @Implementation protected void updateVsyncTime(double vsyncTime) { frameCall("updateVsyncTime"); }
}
