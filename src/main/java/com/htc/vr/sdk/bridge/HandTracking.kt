/*
 * Connects a VRHandTracking remote to a native hand-tracking module. Construction turns the
 * remote's joint configuration into a field bit mask per joint and creates a native handle from
 * those masks. It then seeds the native active state of each hand, and only after that registers
 * itself for availability callbacks. Those callbacks update the native active flag and push a
 * connect or disconnect event through fnPushEvent. Start and stop pass through HandComponent, and
 * close releases the native handle before closing the component.
 */
package com.htc.vr.sdk.bridge

import android.os.Bundle
import com.htc.vr.client.Logger
import com.htc.vr.client.VRHandTracking
import com.htc.vr.hand.Hand
import java.nio.ByteBuffer

class HandTracking(
    val remote: VRHandTracking,
    val fnPushEvent: (event: Int, timestamp: Long, devType: Int, size: Int) -> Boolean,
    val fnAbnormal: () -> Unit
)
    : VRHandTracking.AvailableListener, AutoCloseable {

    /**
     * Basic information about a hand joint handed to native:
     * the joint name and the bit mask of its supported fields.
     */
    data class Information(val name: Int, val cap: Long)

    companion object {
        @JvmStatic
        private external fun nInit()

        @JvmStatic
        private external fun nCreate(module: HandTracking, config: Array<Information>): Long

        @JvmStatic
        private external fun nDestroy(handle: Long)

        @JvmStatic
        private external fun nSetActive(handle: Long, which: Int, active: Boolean)

        /**
         * Runs when the companion is initialized, so native setup happens before any nCreate call.
         */
        init {
            nInit()
        }
    }

    val base: HandComponent
    val handle: Long

    init {
        // Start, stop and close are forwarded to the remote; the fourth hook does nothing.
        base = HandComponent({ this.remote.start() },
                             { this.remote.stop() },
                             { this.remote.close() },
                             { /* nothing to do */ })

        val config = ArrayList<Information>()
        val configuration = this@HandTracking.remote.configuration()
        configuration?.let {
            // Builds one entry per joint; if the configuration is null, native receives an empty
            // array.
            for ((joint, fields) in it.supportedJoint) {
                var cap = 0L
                for (field in fields.supportedFiled) {
                    // Each supported field sets its own bit, so fields 0 and 3 give cap 9.
                    cap = cap or (1L shl field.value)
                }

                // Joints with no supported field are left out.
                if (cap != 0L) {
                    config.add(Information(joint.value, cap))
                }
            }
        }

        // The array has exactly config.size slots, so toArray fills it and the placeholder entries
        // are replaced.
        handle = nCreate(this, config.toArray(Array<Information>(config.size) {
            Information(0, 0)
        }))

        Logger.d("[HandTracking] handle = $handle, " +
            "active(left, right)={" +
            "${this@HandTracking.remote.isActive(Hand.LEFT)}, " +
            "${this@HandTracking.remote.isActive(Hand.RIGHT)})")

        // Native starts from each hand's current state, since hands already active before the
        // listener is registered would otherwise stay unknown.
        nSetActive(handle, getDeviceType(Hand.LEFT).value, this@HandTracking.remote.isActive(Hand.LEFT))
        nSetActive(handle, getDeviceType(Hand.RIGHT).value, this@HandTracking.remote.isActive(Hand.RIGHT))

        // Registered last, so callbacks triggered by registration see an assigned handle.
        this@HandTracking.remote.setAvailableListener(this@HandTracking)
    }

    fun start(): Boolean {
        val options = Bundle()
        return base.startByNative(options)
    }

    fun stop() {
        base.stopByNative()
    }

    override fun close() {
        // The native handle is destroyed before the component closes the remote.
        nDestroy(handle)
        base.close()
    }

    /**
     * Any exception from the remote is printed and turned into null.
     */
    fun getBuffer(): ByteBuffer? {
        try {
            return this.remote.getBuffer()
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    private fun getDeviceType(which: Hand): WvrDeviceType =
        when (which) {
            Hand.RIGHT -> WvrDeviceType.NaturalHand_Right
            Hand.LEFT -> WvrDeviceType.NaturalHand_Left
        }

    override fun onAbnormal() {
        fnAbnormal()
    }

    override fun onModelChanged() {
        // Nothing to do.
    }

    override fun onAvailable(which: Hand) {
        val devType = getDeviceType(which)

        Logger.d("[HandTracking] onAvailable($which), devType=$devType")
        nSetActive(handle, devType.value, true)
        pushEvent(WvrEventType.DeviceConnected, System.nanoTime(), devType)
    }

    override fun onUnavailable(which: Hand) {
        val devType = getDeviceType(which)

        Logger.d("[HandTracking] onUnavailable($which), devType=$devType")
        nSetActive(handle, devType.value, false)
        pushEvent(WvrEventType.DeviceDisconnected, System.nanoTime(), devType)
    }

    /**
     * Events carry no payload, so size is always 0.
     */
    private fun pushEvent(event: WvrEventType,
                          timestamp: Long,
                          devType: WvrDeviceType = WvrDeviceType.Invalid) {
        fnPushEvent(
            event.value,
            timestamp,
            devType.value,
            0  // size
        )
    }
}
