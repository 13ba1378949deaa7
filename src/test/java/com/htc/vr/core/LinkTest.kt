/*
 * Checks how StateLink and EventLink carry values from an upstream link to a linked downstream.
 * State set on the upstream, before or after linking, can be read from the downstream as a
 * delegated property, as a flow per key, or as a flow of a property reference. Events sent
 * upstream arrive in the downstream event flow with their code and Bundle data.
 */
package com.htc.vr.core

import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * Each delegated property reads and writes the link entry whose key is the property name.
     */
    private class HandState(link: StateLink) {
        var active: Boolean by link
        var configuration: VRClientConfiguration by link
    }

    @Test
    fun stateReachesLinkedDownstreamAsFlowAndDelegatedProperty() {
        val upstream = StateLink()
        upstream["active"] = false
        val downstream = StateLink().link(upstream)
        val state = HandState(downstream)
        // active was set upstream before linking, and the downstream still sees it.
        assertEquals(false, state.active)

        upstream["active"] = true
        upstream["configuration"] = VRClientConfiguration(useRemoteCompositor = true)

        assertEquals(true, state.active)
        // A property reference such as state::active turns into the flow of that property's key,
        // and first gives its current value.
        assertEquals(true, runBlocking { state::active.stateFlow().first() })
        // a data class travels as a Bundle and comes back as the property's type
        assertEquals(VRClientConfiguration(useRemoteCompositor = true), state.configuration)
        assertEquals(true, runBlocking { downstream.stateFlow("active").first() })
    }

    @Test
    fun eventReachesLinkedLink() = runBlocking {
        val upstream = EventLink()
        val downstream = EventLink().link(upstream)
        // UNDISPATCHED starts the collection at once, up to its first suspension, before send
        // runs.
        val received = async(start = CoroutineStart.UNDISPATCHED) { downstream.eventFlow().first() }

        upstream.send(1, Bundle().apply { putInt("hand", 2) })

        val event = received.await()
        assertEquals(1, event.code)
        assertEquals(2, event.data!!.getInt("hand"))
    }
}
