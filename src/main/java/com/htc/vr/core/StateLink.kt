/*
 * Keeps a keyed state map that can be chained across binder processes. A StateLink links to an
 * upstream IStateLink by passing it mPort, applies the upstream's snapshot, and then receives
 * update messages through mPort. Every local set or received update is stored, pushed to that
 * key's conflated channel, and re-sent to all linked downstream messengers. Property delegation
 * and stateFlow let callers read and observe keys by property name. The instance lock guards all
 * maps, and close releases links and channels.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException

import com.htc.vr.core.BundleHelper.putBundle

import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.jvmErasure

class StateLink: IStateLink.Stub(), AutoCloseable {
    private var mClosed = false
    private val mMap = mutableMapOf<String, Any?>()
    /**
     * Created lazily by stateFlow; each channel keeps only the latest value, so a slow collector
     * sees the newest state rather than every change.
     */
    private val mChannelMap = mutableMapOf<String, ConflatedBroadcastChannel<Any?>>()
    /**
     * Keyed by binder so linking the same remote twice is recognised as a duplicate.
     */
    private val mUpstreamMap = mutableMapOf<IBinder, UpstreamRecord>()
    private val mDownstreamMap = mutableMapOf<IBinder, DownstreamRecord>()

    init {
        Logger.i("$TAG new StateLink: $this")
    }

    private val mPort = ImmediateMessenger.create { code, data ->
        Logger.d("$TAG messenger receive code=$code, data=$data")

        when (code) {
            MESSAGE_PROPERTY_UPDATE -> {
                synchronized(this) {
                    internalUpdateLocked(data)
                }
            }
        }
    }

    @Synchronized operator fun get(key: String): Any? {
        return mMap[key]
    }

    @Synchronized operator fun set(key: String, value: Any?) {
        internalSetLocked(key, value)
        // Skips building a Bundle when nothing downstream is linked.
        if (mDownstreamMap.isNotEmpty()) {
            val data = Bundle()
            putBundle(data, key, value)
            broadcastLocked(MESSAGE_PROPERTY_UPDATE, data)
        }
    }

    private fun internalSetLocked(key: String, value: Any?) {
        // For example, setting 5 over a stored 5 does not notify the channel, though set still
        // broadcasts downstream.
        if (mMap[key] == value) {
            // same value, don't fire
            return
        }

        mMap[key] = value
        mChannelMap[key]?.trySend(value)
    }

    private fun internalUpdateLocked(data: Bundle?) {
        if (data != null) {
            for (it in data.keySet()) {
                internalSetLocked(it, data.get(it))
            }
            // Forwards the whole received bundle, including keys whose value was unchanged.
            broadcastLocked(MESSAGE_PROPERTY_UPDATE, data)
        }
    }

    private fun broadcastLocked(code: Int, data: Bundle) {
        Logger.d("$TAG broadcast: code=$code, data=$data")

        for (it in mDownstreamMap.values) {
            it.service.send(code, data)
        }
    }

    @Synchronized
    fun stateFlow(key: String): Flow<Any?> {
        check(!mClosed)

        // The first call seeds the channel with the current value, or null if the key is absent,
        // so a new collector immediately gets the present state.
        return mChannelMap.getOrPut(key) {
            ConflatedBroadcastChannel(mMap[key])
        }.asFlow()
    }

    fun <T> stateFlow(property: KProperty0<T>): Flow<T> {
        // The wrapper converts each value to the property's type, which is what the unchecked cast
        // depends on.
        return StateLinkStateFlowMap(stateFlow(property.name), property) as Flow<T>
    }

    @Synchronized
    fun link(upstream: IStateLink): StateLink {
        Logger.i("$TAG link upstream: $upstream")

        check(!mClosed)

        val key = upstream.asBinder()

        // Linking an upstream that is already linked does nothing and returns this.
        if (!mUpstreamMap.containsKey(key)) {
            try {
                // The upstream returns its snapshot, or null, which is applied and rebroadcast
                // before the record is stored; if the remote is dead, nothing is recorded.
                upstream.link(this.mPort)?.let { data -> internalUpdateLocked(data) }
            } catch (ex: RemoteException) {
                Logger.e("$TAG failed to link upstream $upstream: remote is dead", ex)
                return this
            }

            mUpstreamMap[key] = UpstreamRecord(upstream, mPort)
        }

        return this
    }

    @Synchronized
    fun unlink(upstream: IStateLink) {
        Logger.i("$TAG unlink upstream: $upstream")
        check(!mClosed)

        val key = upstream.asBinder()
        mUpstreamMap.remove(key)?.close()
    }

    @Synchronized
    override fun link(downstream: IImmediateMessenger): Bundle? {
        Logger.i("$TAG link downstream: $downstream")

        if (mClosed) {
            return null
        }

        val key = downstream.asBinder()

        if (mDownstreamMap.containsKey(key)) {
            return null
        }

        // When the downstream process dies, it is removed as if it had called unlink.
        val record = object : IBinder.DeathRecipient {
            override fun binderDied() {
                Logger.i("$TAG detect death of downstream: $downstream")
                unlink(downstream)
            }
        }

        try {
            downstream.asBinder().linkToDeath (record, 0)
        } catch (ex: RemoteException) {
            Logger.e("$TAG failed to link downstream $downstream: remote is dead", ex)
            return null
        }

        mDownstreamMap[key] = DownstreamRecord(ImmediateMessenger(downstream), record)

        // Gives the new downstream all current values; null is returned instead when closed or
        // already linked.
        val data = Bundle()
        mMap.forEach {
            putBundle(data, it.key, it.value)
        }
        return data
    }

    @Synchronized
    override fun unlink(downstream: IImmediateMessenger) {
        Logger.i("$TAG unlink downstream: $downstream")

        if (mClosed) {
            return
        }

        val key = downstream.asBinder()
        mDownstreamMap.remove(key)?.close()
    }

    @Synchronized
    override fun close() {
        if (mClosed) {
            return
        }

        Logger.i("$TAG close $this")

        mDownstreamMap.values.forEach(DownstreamRecord::close)
        mDownstreamMap.clear()

        mUpstreamMap.values.forEach(UpstreamRecord::close)
        mUpstreamMap.clear()

        mChannelMap.values.forEach { it.close() }
        mChannelMap.clear()

        // Once set, stateFlow, link and unlink throw via check, while the binder link and unlink
        // return quietly.
        mClosed = true
    }

    @Synchronized
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
        // keep the value converted to the property's type
        val value = BundleHelper.convert(mMap[property.name], property.returnType.jvmErasure.java) as T
        if (mMap[property.name] != value) {
            mMap[property.name] = value
        }
        return value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        set(property.name, value)
    }

    /**
     * close returns early once closed, so finalize after an explicit close does nothing more.
     */
    protected fun finalize() {
        close()
    }

    private class DownstreamRecord(
        val service: ImmediateMessenger,
        val deathRecipient: IBinder.DeathRecipient) {
        fun close() {
            service.binder.asBinder().unlinkToDeath(deathRecipient, 0)
        }
    }

    private class UpstreamRecord(
        val service: IStateLink,
        val port: IImmediateMessenger) {
        fun close() {
            try {
                // Stops the upstream sending to this port; a RemoteException from a dead upstream
                // is swallowed.
                service.unlink(port)
            } catch (e: RemoteException) {
            }
        }
    }
}
