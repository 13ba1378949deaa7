/*
 * Drives the AR module that VRAndroidContext builds, against an in-process VRServer reached
 * through a bound VRClient. It runs through register, start, per-frame updates, anchors and
 * config, then the pause and stop rules, and teardown. Log lines counted with logged and native
 * calls recorded by ComponentRuntimeLog show what reached the runtime.
 */
package com.htc.vr.sdk

import com.htc.vr.client.VRClient
import com.htc.vr.client.await
import com.htc.vr.core.VRClientConfiguration
import com.htc.vr.core.server.VRServer
import com.htc.vr.sdk.shadows.ComponentRuntimeLog
import com.htc.vr.sdk.shadows.ShadowVRAndroidContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

/** The AR module VRAndroidContext hands to the runtime, driven the way the runtime calls it. */
@RunWith(RobolectricTestRunner::class)
class ARDeviceModuleTest {
    @Test
    fun arDeviceServesTheRuntimeAndFollowsTheActivity() {
        // The recorded native calls outlive a single test, so they are cleared before the identity
        // and nativeDestroy checks read them.
        ComponentRuntimeLog.calls.clear()
        val server = VRServer().also { it.register(RuntimeEnvironment.getApplication()) }
        val client = VRClient.bindAsync(RuntimeEnvironment.getApplication()).await()!!
        val context = VRAndroidContext(VRClientConfiguration(), client)
        val ar = Shadow.extract<ShadowVRAndroidContext>(context).arDeviceModule

        assertTrue(ar.registerARClient())
        val info = ARDeviceModule.clientInfo!!
        assertEquals(3099046, info.getInt("versionCode"))
        // The identity sent to native code is the hashCode entry of the client info.
        assertTrue("ARDeviceModule.nativeSetClientIdentity(${info.getInt("hashCode")})" in ComponentRuntimeLog.calls)
        assertTrue(ar.startARFromNative())
        // The server publishes frame 42 first, so updateARFrame returns 0 and logs one frame
        // timestamp.
        server.ar.frame(42)
        assertEquals(0, ar.updateARFrame())
        assertEquals(1, logged("[ARDeviceModule] updateARFrameTimestamp"))
        assertNotNull(ar.getARData())
        val hit = byteArrayOf(1, 2, 3)
        assertArrayEquals(hit, ar.getARAnchorByHitResult(hit))
        assertTrue(ar.detachARAnchor(hit))
        // Detaching the same anchor a second time returns false.
        assertFalse(ar.detachARAnchor(hit))
        server.ar.config = byteArrayOf(9, 8)
        assertArrayEquals(server.ar.config, ar.getARDeviceConfig())

        // Each updateARFrame is answered with a frame timestamp only while AR runs.
        ar.onPause()
        ar.updateARFrame()
        ar.onResume()
        ar.updateARFrame()
        assertEquals(2, logged("[ARDeviceModule] updateARFrameTimestamp"))
        ar.stopARFromNative()
        // Resumed without a start from the runtime: AR stays off and no stop is sent again.
        ar.onResume()
        ar.updateARFrame()
        assertEquals(2, logged("[ARDeviceModule] updateARFrameTimestamp"))
        // Two stopAR lines come from the pause and the runtime's stop, and the later resume adds
        // none.
        assertEquals(2, ShadowLog.getLogs().count { it.msg == "[ARDeviceModule] stopAR" })

        assertTrue(ar.unregisterARClient())
        context.close()
        // close ends with nativeDestroy as the newest recorded native call.
        assertTrue(ComponentRuntimeLog.calls.last().startsWith("VRAndroidContext.nativeDestroy("))
    }
}
