/*
 * Exercises the activity decorator that connects an activity to the VR server service, under
 * Robolectric. Each test registers a fake VRService.Server on the application and drives the
 * decorator through lifecycle calls. It then idles the main looper so that queued connection
 * callbacks run, and compares the server's recorded call list and the listener's event strings
 * with expected lists. JUnit builds a fresh instance per test, so the server, events, activity and
 * decorator never carry over between tests.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.htc.vr.core.InteractionMode;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.server.VRServer;
import com.htc.vr.core.server.VRService;
import com.htc.vr.sdk.shadows.PlatformRuntime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VRSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fields set on this server before register(app) decide what the decorator is handed on
     * connect; its calls list records each server method reached, as strings such as
     * "resumeServer", in order.
     */
    private final VRService.Server server = new VRService.Server();
    /**
     * Listener callbacks append here in arrival order, so the tests check both which callbacks
     * fired and their sequence.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private VRActivityDecorator decorator;

    @Before
    public void setUp() {
        // PlatformRuntime values such as sdkVersion are static and some tests set them, so they
        // are reset before each test.
        PlatformRuntime.reset();
        new VRServer().register(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        decorator = new VRActivityDecorator(activity);
        decorator.setListener(new VRActivityDecorator.Listener() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onServerReady(boolean hasDevice) { events.add("serverReady " + hasDevice); }
            @Override public void onFinishActivity() { events.add("finish"); }
            // Only key "k" is read, the one key the tests put into OEM config bundles.
            @Override public void onConfigChanged(Bundle data) { events.add("config " + data.getString("k")); }
            @Override public void onOemBinderChanged(IBinder binder) { events.add("oemBinder"); }
        });
    }

    /**
     * Runs all tasks queued on the main looper; the empty-calls check before the first idle shows
     * that no server call happens before this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionRegistersStartsAndReplaysStateWhenTheServerConnectsLate() throws Exception {
        server.oemConfig.putString("k", "v1");
        server.ultraLowMode = true;
        server.hasDevice = true;
        server.configData.put("passthrough_overlay_property", "{}");
        server.configBundles.put("b", new Bundle());
        // Registered only after its fields are filled, so the state the decorator receives on
        // connect is already in place.
        server.register(app);
        // Traced below: sdkVersion 7 comes back as APILevel 7 in clientInfo, and interactionMode 2
        // is read back as InteractionMode.CONTROLLER.
        PlatformRuntime.sdkVersion = 7;
        PlatformRuntime.interactionMode = 2;

        // All three lifecycle steps run before the service connects, so their effects on the
        // server must be held and replayed on connect.
        decorator.onCreate(null);
        decorator.onStart();
        decorator.onResume();
        assertTrue(server.calls.isEmpty());
        idle();

        // The replay follows the lifecycle already taken: API check, registration with the SDK
        // version, start, resume, then focus true.
        assertEquals(Arrays.asList("getApi 1", "registerClient 3.99.46 validate=false", "startServer false",
                "resumeServer", "notifyClientFocusd true"), server.calls);
        assertEquals(7, server.clientInfo.getInt("APILevel"));
        assertEquals(activity.getPackageName(), ((android.content.pm.ApplicationInfo) server.clientInfo.getParcelable("applicationInfo")).packageName);
        // The OEM binder and config reach the listener before serverReady and connected.
        assertEquals(Arrays.asList("oemBinder", "config v1", "serverReady true", "connected"), events);
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertNotNull(decorator.getVRClient());
        assertEquals(InteractionMode.CONTROLLER, server.client.getInteractionMode());
        assertEquals("3.99.46", server.client.getSDKVersion());
        // Non-null while connected; after a disconnect the same call returns null.
        assertNotNull(PlatformRuntime.actions.makeConnection());
        assertEquals("{}", decorator.getConfigData("passthrough_overlay_property"));
        assertNotNull(decorator.getConfigBundle("b"));

        // Cleared so that the next list holds only the calls caused by the steps below.
        server.calls.clear();
        // Pause and stop together give focus false and suspendServer, the restart gives
        // resumeServer, and destroy gives stopServer then unregisterClient.
        decorator.onPause();
        decorator.onStop();
        decorator.onStart();
        Bundle change = new Bundle();
        change.putString("k", "v2");
        // A config push from the server both updates mOEMConfigBundle and reaches the listener as
        // "config v2".
        server.changeConfig(change);
        assertEquals("v2", decorator.mOEMConfigBundle.getString("k"));
        // The server asking the client to finish raises the listener's "finish" and makes the
        // activity finish.
        server.finishClient();
        decorator.onDestroy();
        assertEquals(Arrays.asList("notifyClientFocusd false", "suspendServer", "resumeServer",
                "stopServer", "unregisterClient"), server.calls);
        // subList(4) skips the four events recorded at connect time.
        assertEquals(Arrays.asList("config v2", "finish"),
                events.subList(4, events.size()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsupportedApiOrFailedBindShowsTheErrorAndFinishes() {
        // The decorator asks for API 1, as the "getApi 1" call above shows, which lies outside
        // this 2..3 range.
        server.minApi = 2;
        server.maxApi = 3;
        server.register(app);
        decorator.onCreate(null);
        idle();
        TextView left = activity.findViewById(com.htc.vr.R.id.left);
        assertEquals("Api1 is not supported by the server: min=2 max=3", left.getText().toString());
        // The same error text is set on both the left and the right view.
        assertEquals(left.getText(), ((TextView) activity.findViewById(com.htc.vr.R.id.right)).getText());
        // After the rejection nothing is registered or started on the server.
        assertTrue(server.calls.isEmpty());
        assertFalse(activity.isFinishing());
        // Finishing is delayed: false right after the error, true once 5000 ms of looper time have
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(activity.isFinishing());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Making the service unbindable makes the bind fail, and the error view appears inside
        // onCreate without any idle.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRService"));
        new VRActivityDecorator(other).onCreate(null);
        View error = other.findViewById(com.htc.vr.R.id.error);
        assertEquals("Could not bind VRService", ((TextView) error.findViewById(com.htc.vr.R.id.left)).getText().toString());
        // The native server version call is still recorded even though the bind failed.
        assertNotNull(PlatformRuntime.last("WvrBridge.nativeSetServerVersionCode"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(other.isFinishing());
    }

    @Test
    public void afterTheServerDisconnectsCallsReturnNullOrDefaults() {
        server.register(app);
        decorator.onCreate(null);
        idle();
        // Simulates a lost service by calling the decorator's private ServiceConnection directly.
        ReflectionHelpers.<ServiceConnection>getField(decorator, "mConnection").onServiceDisconnected(null);

        assertNull(PlatformRuntime.actions.makeConnection());
        assertNull(decorator.getControllerModelFileDescriptor(0));
        // Without a server, a default-constructed configuration is returned, compared by equals.
        assertEquals(new VRClientConfiguration(), decorator.getClientConfiguration());
        assertNull(decorator.getCompositorManager());
        assertNull(decorator.getCameraManager());
        assertNull(decorator.getAssetManager());
        assertNull(decorator.getPluginModule("module"));
    }

    @Test
    public void aVRClientBoundAfterDestroyIsClosed() {
        server.register(app);
        decorator.onCreate(null);
        // The server connects; the VRClient bind it starts is still pending at destroy.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Destroy arrives while the VRClient bind started on connect is still pending.
        decorator.onDestroy();
        idle();
        // Once the pending bind completes, no connection stays bound to the application.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
