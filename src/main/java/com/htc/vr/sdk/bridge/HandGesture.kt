/*
 * Connects a remote hand-gesture service to native code. Construction creates a native handle from
 * a bitmask of the gesture types the service supports, seeds the native active flag for each hand,
 * and then registers for callbacks. Gesture changes and hand availability update native state and
 * are pushed as events through fnPushEvent. Native start and stop requests arrive as bitmasks, are
 * turned into a profile bundle and go through HandComponent, which calls remote start, stop and
 * close on its own thread.
 */
package com.htc.vr.sdk.bridge

import com.htc.vr.client.Logger
import com.htc.vr.client.VRHandGesture
import com.htc.vr.ext.HandExt
import com.htc.vr.hand.GestureState
import com.htc.vr.hand.GestureType
import com.htc.vr.hand.Hand

class HandGesture(
    val remote: VRHandGesture,
    val fnPushEvent: (/*evt*/ Int, /*timestamp*/ Long, /*devType*/ Int, /*deviceId*/ Int) -> Boolean,
    val fnAbnormal: () -> Unit,
) : VRHandGesture.OnChangeListener, VRHandGesture.AvailableListener, AutoCloseable {
    /**
     * fnStart reads the demanded gesture types back out of the bundle that start built.
     * fnRestartFail is empty, so a failed restart on activity start is only logged.
     */
    val base : HandComponent = HandComponent (
        fnStart = { b ->
            val demand = HandExt.Gesture.Profile.from(b).run {
                this.demand
            }.toTypedArray()
            remote.start(*demand)
        },
        fnStop = {
            remote.stop()
        },
        fnRelease = {
            remote.close()
        },
        fnRestartFail = {
        }
    )

    // Bit mask of the gesture types the remote configuration supports
    val handle: Long = nCreate(this, remote.configuration()?.capabilities?.run {
            // Each capability sets the bit at its value. For example, values 1 and 3 give 2 or 8 =
            // 10. A null configuration or capability list gives 0.
            var ret = 0L
            for (type in this) {
                ret = ret.or(1L shl type.value)
            }
            ret
        } ?: 0L)

    /**
     * Native flags are seeded before the listeners are registered, so availability callbacks
     * arrive only after native state exists.
     */
    init {
        Logger.d("[HandGesture] handle = ${handle}, active(left, right)={${remote.isActive(Hand.LEFT)}, ${remote.isActive(Hand.RIGHT)})")
        nSetActive(handle, getDeviceType(Hand.LEFT).value, remote.isActive(Hand.LEFT))
        nSetActive(handle, getDeviceType(Hand.RIGHT).value, remote.isActive(Hand.RIGHT))

        remote.setAvailableListener(this)
        remote.setOnChangeListener(this)
    }

    /*expose api*/
    fun start(demand: Long) : Boolean {
        // The bitmask becomes a GestureType set. For example, 10 gives the types with values 1 and
        // 3, if getByValue knows them.
        return base.startByNative(
            HandExt.Gesture.Profile(demand.convert()).toBundle()
        )
    }
    fun stop() {
        base.stopByNative()
    }
    override fun close() {
        nDestroy(handle)
        base.close()
    }

    /*SDK interface*/
    override fun onChange(state: GestureState) {
        Logger.d("[HandGesture] onChange($state)")

        // Failures in the native update or the event push are printed and swallowed, so they never
        // propagate into the remote's callback.
        try {
            nSetState(handle, state)
            pushEvent(WvrEventType.HandGesture_Changed, state.timestamp)
        }
        catch(ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * The result serves both as nSetActive's hand selector and as the device type of connect and
     * disconnect events.
     */
    private fun getDeviceType(which: Hand) : WvrDeviceType = when (which) {
        Hand.LEFT -> WvrDeviceType.HandGesture_Left
        Hand.RIGHT -> WvrDeviceType.HandGesture_Right
    }

    override fun onAbnormal() {
        fnAbnormal.invoke()
    }

    override fun onAvailable(which: Hand) {
        val devType = getDeviceType(which)
        Logger.d("[HandTGesture] onAvailable($which), devType=$devType")
        // Availability events are stamped with System.nanoTime, while gesture changes carry
        // state.timestamp.
        nSetActive(handle, devType.value, true)
        pushEvent(WvrEventType.DeviceConnected, System.nanoTime(), devType)
    }

    override fun onUnavailable(which: Hand) {
        val devType = getDeviceType(which)
        Logger.d("[HandTGesture] onUnavailable($which), devType=$devType")
        nSetActive(handle, devType.value, false)
        pushEvent(WvrEventType.DeviceDisconnected, System.nanoTime(), devType)
    }

    /**
     * Gesture-change events use the Invalid device type by default. deviceId is always 0, and
     * fnPushEvent's result is ignored.
     */
    private fun pushEvent(event: WvrEventType, timestamp: Long, devType: WvrDeviceType =  WvrDeviceType.Invalid) {
        fnPushEvent(
            /*evt =*/ event.value,
            /*timestamp =*/timestamp,
            /*devType =*/ devType.value,
            /*deviceId =*/0
        )
    }

    companion object {
        /**
         * nInit runs once, when the companion is initialized, which happens before any instance
         * can call nCreate.
         */
        init { nInit() }

        private fun Long.convert() : HashSet<GestureType> {
            val array = HashSet<GestureType>()
            // Tests all 64 bits. Bits whose index getByValue does not map to a type are dropped,
            // and the HashSet keeps each type at most once.
            for (i in 0 until 64) {
                val v = 1L shl i
                if (0L != this.and(v)) {
                    GestureType.getByValue(i)?.run {
                        array.add(this)
                    }
                }
            }

            return array
        }

        @JvmStatic private external fun nInit()
        @JvmStatic private external fun nCreate(module: HandGesture, supportedMask: Long) : Long
        @JvmStatic private external fun nDestroy(handle: Long)
        @JvmStatic private external fun nSetState(handle: Long, state: GestureState)
        @JvmStatic private external fun nSetActive(handle: Long, which: Int, active: Boolean)
    }
}
