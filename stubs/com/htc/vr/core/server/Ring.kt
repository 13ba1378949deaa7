// Stand-in for the VR server's sample producer: a SharedMemory holding a SharedBuffer whose section 0
// is a LockFreeRingBuffer, each element one finished FlatBuffer table, as the client maps and reads it.
package com.htc.vr.core.server

import android.os.Bundle
import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.Pose
import com.htc.vr.Quaternion
import com.htc.vr.Vector3
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.fbs.RawPinch
import com.htc.vr.fbs.RawPose
import com.htc.vr.fbs.RawQuaternion
import com.htc.vr.fbs.RawVector3
import com.htc.vr.hand.HandPinchState

class Ring(elementCount: Int = 8, elementSize: Int = 8192) {
    private val memory: SharedMemory
    private val writer: LockFreeRingBuffer.Writer

    init {
        val builder = SharedBuffer.Builder()
        builder.addSection(LockFreeRingBuffer.Builder(elementCount, elementSize))
        memory = SharedMemory.create(builder.getTotalSize(), "stand-in ring")
        val buffer = builder.build(memory.mapReadWrite())
        writer = LockFreeRingBuffer.parse(buffer.section(0))!!.Writer()
    }

    fun toBundle(): Bundle = memory.toBundle()

    /** Writes the table that [build] makes and returns the offset of as the newest element. */
    fun write(build: (FlatBufferBuilder) -> Int) {
        val builder = FlatBufferBuilder()
        builder.finish(build(builder))
        writer.write { it.put(builder.dataBuffer()) }
    }
}

internal fun FlatBufferBuilder.vector3(v: Vector3) = RawVector3.createRawVector3(this, v.x, v.y, v.z)

internal fun FlatBufferBuilder.quaternion(q: Quaternion) = RawQuaternion.createRawQuaternion(this, q.x, q.y, q.z, q.w)

internal fun FlatBufferBuilder.pose(p: Pose): Int {
    val v = p.position ?: Vector3()
    val q = p.quaternion ?: Quaternion()
    return RawPose.createRawPose(this, v.x, v.y, v.z, q.x, q.y, q.z, q.w)
}

internal fun FlatBufferBuilder.pinch(p: HandPinchState): Int {
    RawPinch.startRawPinch(this)
    RawPinch.addStrength(this, p.strength)
    RawPinch.addOrigin(this, vector3(p.origin))
    RawPinch.addDirection(this, vector3(p.direction))
    RawPinch.addFinger(this, p.finger.value)
    return RawPinch.endRawPinch(this)
}
