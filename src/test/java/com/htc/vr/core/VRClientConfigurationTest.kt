package com.htc.vr.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VRClientConfigurationTest {
    @Test
    fun roundTripsThroughBundle() {
        val configuration = VRClientConfiguration(useRemoteCompositor = true, useRemoteCamera = false)
        val bundle = configuration.toBundle()

        assertEquals(true, bundle.getBoolean("useRemoteCompositor"))
        assertEquals(configuration, VRClientConfiguration.from(bundle))
        assertEquals(VRClientConfiguration(), VRClientConfiguration.from(null))
    }
}
