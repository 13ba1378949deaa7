/*
 * Relays integer-coded events with optional Bundle payloads across processes: an event sent here
 * goes to local collectors through a broadcast channel and to every linked downstream messenger.
 * Linking to an upstream IEventLink registers this link's own messenger port with it, so the
 * upstream's events arrive through mPort and are sent on from here, forming a chain. Downstream
 * remotes register through the binder link and unlink methods, and a death recipient drops each
 * one when its process dies. All state is guarded by the object's monitor; after close, local
 * send, eventFlow and upstream linking fail with IllegalStateException, while remote downstream
 * calls return quietly.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class EventLink : IEventLink.Stub(), AutoCloseable {
    /**
     * Each collector of eventFlow gets its own subscription to this buffered broadcast channel, so
     * it receives only events sent while it is collecting.
     */
    private val mChannel = BroadcastChannel<Event>(Channel.BUFFERED)
    private var mClosed = false
    /**
     * Keyed by IBinder, so the same remote object reached through different proxies maps to one
     * record.
     */
    private val mUpstreamMap = LinkedHashMap<IBinder, UpstreamRecord>()
    private val mDownstreamMap = LinkedHashMap<IBinder, DownstreamRecord>()
    /**
     * One binder port is handed to every upstream; each event it receives goes through send,
     * reaching local collectors and downstreams alike.
     */
    private val mPort = ImmediateMessenger.create { code, data ->
        Logger.d("[EventLink] messenger receive code=$code, data=$data")
        send(code, data)
    }

    init {
        Logger.d("[EventLink] new $this")
    }

    @Synchronized
    fun send(event: Event) {
        // runBlocking lets this non-suspending method call the suspending channel send while it
        // still holds the monitor.
        runBlocking {
            Logger.i("[EventLink] send: $event")

            check(!mClosed)

            // send event to local
            mChannel.send(event)

            // send event to downstream
            mDownstreamMap.values.forEach {
                // ImmediateMessenger drops RemoteException, so a downstream that has died does not
                // stop delivery to the rest.
                it.service.send(event.code, event.data)
            }
        }
    }

    fun send(code: Int, data: Bundle? = null) {
        send(Event(code, data))
    }

    @Synchronized
    fun eventFlow(): Flow<Event> {
        check(!mClosed)

        return mChannel.asFlow()
    }

    //region Link

    /**
     * Upstream
     */
    private class UpstreamRecord(val service: IEventLink, val port: IImmediateMessenger) {
        fun close() {
            try {
                service.unlink(port)
            } catch (e: RemoteException) {
            }
        }
    }

    @Synchronized
    fun link(upstream: IEventLink): EventLink {
        Logger.i("[EventLink] link upstream: $upstream")

        check(!mClosed)

        val binder = upstream.asBinder()
        if (!mUpstreamMap.containsKey(binder)) {
            try {
                upstream.link(mPort)
            } catch (ex: RemoteException) {
                Logger.e("[EventLink] failed to link upstream $upstream: remote is dead", ex)
            }
            // The record is stored even when the remote link call failed, so a later link with the
            // same upstream is skipped, not retried.
            mUpstreamMap.put(binder, UpstreamRecord(upstream, mPort))
        }
        return this
    }

    @Synchronized
    fun unlink(upstream: IEventLink) {
        Logger.i("[EventLink] unlink upstream: $upstream")

        check(!mClosed)

        // Only a known upstream is told to unlink; an unknown one is a no-op.
        mUpstreamMap.remove(upstream.asBinder())?.close()
    }

    /**
     * Downstream
     */
    private class DownstreamRecord(val service: ImmediateMessenger, val deathRecipient: IBinder.DeathRecipient) {
        fun close() {
            service.binder.asBinder().unlinkToDeath(deathRecipient, 0)
        }
    }

    @Synchronized
    override fun link(downstream: IImmediateMessenger) {
        Logger.i("[EventLink] link downstream: $downstream")

        // Downstream calls arrive over binder, and after close they return quietly instead of
        // failing a check like the local methods.
        if (mClosed) return

        val binder = downstream.asBinder()
        if (mDownstreamMap.containsKey(binder)) return

        // Runs on a binder thread when the downstream's process dies; unlink takes the same
        // monitor, so the removal waits for any send in progress.
        val deathRecipient = object : IBinder.DeathRecipient {
            override fun binderDied() {
                Logger.i("[EventLink] detect death of downstream: $downstream")

                unlink(downstream)
            }
        }

        try {
            downstream.asBinder().linkToDeath(deathRecipient, 0)
        } catch (ex: RemoteException) {
            Logger.e("[EventLink] failed to link downstream $downstream: remote is dead", ex)

            // A downstream that is already dead when linking is never recorded.
            return
        }

        mDownstreamMap[binder] = DownstreamRecord(ImmediateMessenger(downstream), deathRecipient)
    }

    @Synchronized
    override fun unlink(downstream: IImmediateMessenger) {
        Logger.i("[EventLink] unlink downstream: $downstream")

        if (mClosed) return

        mDownstreamMap.remove(downstream.asBinder())?.close()
    }

    @Synchronized
    override fun close() {
        if (mClosed) return

        Logger.i("[EventLink] close $this")

        // Downstreams are detached from death notification before the map is cleared, and the
        // channel closes last, so collectors' flows complete only after every link is dropped.
        mDownstreamMap.values.forEach { it.close() }
        mDownstreamMap.clear()

        mUpstreamMap.values.forEach { it.close() }
        mUpstreamMap.clear()

        mChannel.close()

        // Set after cleanup; a second close returns at the top, so finalize does nothing after an
        // explicit close.
        mClosed = true
    }
    //endregion

    protected fun finalize() {
        close()
    }

    data class Event(val code: Int, val data: Bundle?) {
    }

}
