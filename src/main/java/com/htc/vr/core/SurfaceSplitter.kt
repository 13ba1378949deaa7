/*
 * Fans out frames from one ImageReader surface to several binder clients, each of which borrows
 * the newest frame as a HardwareBuffer and gives it back with release. A new frame only sets a
 * flag and pings every client with code 1001; the next acquire pulls the latest image into a
 * shared, reference-counted ImageRecord. Client state is keyed by binder token, so registerClient
 * must come before acquire, release or getTimestamp, which throw otherwise. onStart runs on the
 * main thread when the first client registers, and onStop when the last one leaves, including
 * through binder death.
 */
package com.htc.vr.core

import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.view.Surface
import androidx.annotation.RequiresApi
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * maxImages sizes the reader and also caps how many ImageRecords may be open at once.
 */
class SurfaceSplitter(width: Int, height: Int, format: Int, private val maxImages: Int) : ISurfaceSplitter.Stub() {
    private val mScope = CoroutineScope(Dispatchers.Main)
    private val mImageReader = ImageReader.newInstance(width, height, format, maxImages)
    /**
     * Guarded by the object lock; mClients mirrors it as a copy-on-write list so the listener can
     * iterate without locking.
     */
    private val mClientMap = LinkedHashMap<IBinder, ClientRecord>()
    private val mClients = CopyOnWriteArrayList<ISurfaceSplitterClient>()

    /**
     * Holds its own reference, so the newest image stays open for later clients until a newer one
     * replaces it.
     */
    private var mLatestImageRecord: ImageRecord? = null
    /**
     * Counts records whose reference count has not reached zero, so acquireLatestImage is not
     * called once every reader buffer is out.
     */
    private var mAcquiredImageCount = 0

    /**
     * Written by the listener on the main looper without the lock, then read inside the
     * synchronized acquire.
     */
    @Volatile
    private var mHasNewFrame = false

    val surface: Surface = mImageReader.surface

    var onStart: () -> Unit = {}
    var onStop: () -> Unit = {}

    init {
        mImageReader.setOnImageAvailableListener({ reader ->
            // Only mark that a new frame exists and notify the clients; images are acquired on demand.
            mHasNewFrame = true
            for (client in mClients) {
                try {
                    client.send(1001, 0L, null)
                } catch (e: RemoteException) {
                    // ignore
                }
            }
        }, Handler(Looper.getMainLooper()))
    }

    @Synchronized
    @RequiresApi(Build.VERSION_CODES.P)
    override fun acquire(client: ISurfaceSplitterClient): HardwareBuffer? {
        // Acquire an image from the image reader, unless:
        //   1. No new frame is available.
        //   2. Previous acquired image has not been released
        val key = client.asBinder()
        val clientRecord = lookupClientLocked(key)
        var imageRecord = clientRecord.imageRecord
        // A client that already holds an image gets the same buffer back; it sees a newer frame
        // only after release.
        if (imageRecord != null) {
            return imageRecord.image.hardwareBuffer
        }

        // With maxImages 2, one record still held by a client plus the latest record makes the
        // count 2, so a new frame waits; the flag stays true and a later acquire picks it up.
        if (mHasNewFrame && mAcquiredImageCount < maxImages) {
            mHasNewFrame = false
            val image = mImageReader.acquireLatestImage()
            if (image != null) {
                // Drops the splitter's own reference; the old image closes now unless a client
                // still holds it.
                mLatestImageRecord?.decRef()
                mLatestImageRecord = ImageRecord(image)
            }
        }

        imageRecord = mLatestImageRecord
        if (imageRecord != null) {
            // A new record starts at 1 for the splitter, so the first client raises it to 2 and a
            // second client to 3.
            imageRecord.incRef()
            clientRecord.imageRecord = imageRecord
            return imageRecord.image.hardwareBuffer
        } else {
            return null
        }
    }

    @Synchronized
    override fun release(client: ISurfaceSplitterClient) {
        val key = client.asBinder()
        val clientRecord = lookupClientLocked(key)
        // Releasing while holding nothing only checks registration.
        clientRecord.imageRecord?.decRef()
        clientRecord.imageRecord = null
    }

    @Synchronized
    override fun getTimestamp(client: ISurfaceSplitterClient): Long {
        val key = client.asBinder()
        val clientRecord = lookupClientLocked(key)
        val imageRecord = clientRecord.imageRecord
        return if (imageRecord != null) {
            imageRecord.image.timestamp
        } else {
            // 0 means the client currently holds no image.
            0L
        }
    }

    @Synchronized
    override fun registerClient(client: ISurfaceSplitterClient) {
        val token = client.asBinder()
        val pid = Binder.getCallingPid()
        val uid = Binder.getCallingUid()

        Logger.i("[SurfaceSplitter] registerClient: pid=$pid, uid=$uid, token=$token")
        // A second registration of the same token keeps the first record.
        if (mClientMap.containsKey(token)) return
        val clientRecord = ClientRecord(token, pid, uid)
        val deathRecipient = object : IBinder.DeathRecipient {
            override fun binderDied() {
                Logger.i("[SurfaceSplitter] detect client death: $clientRecord")
                // Runs on a binder thread and takes the same lock through unregisterClient.
                unregisterClient(client)
            }
        }
        try {
            token.linkToDeath(deathRecipient, 0)
        } catch (e: RemoteException) {
            Logger.i("[SurfaceSplitter] client is already dead: $clientRecord")
            // The client is not recorded, so onStart does not fire for it.
            return
        }
        clientRecord.onClose = { token.unlinkToDeath(deathRecipient, 0) }
        mClientMap[token] = clientRecord

        // Only the change from zero clients to one starts the producer.
        if (mClientMap.size == 1) {
            mScope.launch {
                onStart()
            }
        }
        mClients.add(client)
    }

    @Synchronized
    override fun unregisterClient(client: ISurfaceSplitterClient) {
        Logger.i("[SurfaceSplitter] unregisterClient: token=${client.asBinder()}")
        val record = mClientMap.remove(client.asBinder())
        if (record != null) {
            record.onClose()
            // An image the client still holds is dropped with it.
            record.imageRecord?.decRef()
            record.imageRecord = null

            if (mClientMap.isEmpty()) {
                mScope.launch {
                    onStop()
                }
            }
            // Matched by binder token, the same key used for mClientMap.
            mClients.removeIf { it.asBinder() == client.asBinder() }
        }
    }

    private fun lookupClientLocked(key: IBinder): ClientRecord {
        return mClientMap[key] ?: throw RuntimeException("client not registered: $key")
    }

    inner class ImageRecord(val image: Image) {
        var count = 1

        init {
            mAcquiredImageCount += 1
        }

        fun incRef() {
            count += 1
        }

        fun decRef() {
            // Releasing more times than acquired throws IllegalStateException.
            check(count > 0)
            count -= 1
            if (count == 0) {
                mAcquiredImageCount -= 1
                // Closing hands the buffer back to the reader for new frames.
                image.close()
            }
        }
    }

    /**
     * Equality uses only token, pid and uid; toString likewise leaves out the mutable fields.
     */
    data class ClientRecord(val token: IBinder, val pid: Int, val uid: Int) {
        var imageRecord: ImageRecord? = null
        var onClose: () -> Unit = {}
        override fun toString(): String {
            return "ClientRecord(token=$token, pid=$pid, uid=$uid)"
        }
    }
}
