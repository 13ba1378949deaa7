/*
 * Checks that DeferredVRPlatform keeps the calls made before a platform exists and replays them
 * once, in order, into the platform passed to execute, leaving later calls for the next execute.
 * Key events are answered with false, and a call off the main thread throws IllegalStateException
 * and keeps nothing.
 */
package com.htc.vr.sdk

import android.view.KeyEvent
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The platforms here are JDK proxies that record each method name with its argument list, or with
 * nothing when there are no arguments.
 */
@RunWith(RobolectricTestRunner::class)
class DeferredVRPlatformTest {
    /** A platform that only records the calls it receives. */
    private fun platform(calls: MutableList<String>) = Proxy.newProxyInstance(
        VRPlatformInterface::class.java.classLoader, arrayOf(VRPlatformInterface::class.java)
    ) { _, method, args -> calls += method.name + (args?.toList() ?: ""); null } as VRPlatformInterface

    @Test
    fun queuedCallsReplayInOrderOnceAndKeyEventsAreNotQueued() {
        val deferred = DeferredVRPlatform()
        deferred.setUsingRenderBaseActivity(true)
        deferred.onCreate(null)
        deferred.onStart()
        deferred.setFadeOutEnable(1)
        // Back answers false and is absent from the replay below.
        assertFalse(deferred.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        deferred.setHUDOutputData(intArrayOf(1), intArrayOf(7), 1)
        deferred.onResume()

        val first = mutableListOf<String>()
        deferred.execute(platform(first))
        // Arrays print as identity strings, so setHUDOutputData is compared by name only.
        assertEquals(listOf("setUsingRenderBaseActivity[true]", "onCreate[null]", "onStart", "setHUDOutputData", "onResume"),
            first.map { if (it.startsWith("setHUDOutputData")) "setHUDOutputData" else it })

        deferred.onPause()
        val second = mutableListOf<String>()
        deferred.execute(platform(second))
        // The first replay emptied the queue, so only the later onPause reaches the second
        // platform.
        assertEquals(listOf("onPause"), second)
    }

    @Test
    fun callsOffTheMainThreadAreRefused() {
        val deferred = DeferredVRPlatform()
        // runCatching on a pool thread returns the exception instead of letting it fail the
        // future.
        val error = CompletableFuture.supplyAsync { runCatching { deferred.onStart() }.exceptionOrNull() }.get()
        assertTrue(error is IllegalStateException)
        val calls = mutableListOf<String>()
        deferred.execute(platform(calls))
        assertEquals(emptyList<String>(), calls)
    }
}
