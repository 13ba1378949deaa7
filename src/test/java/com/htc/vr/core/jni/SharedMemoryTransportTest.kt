/*
 * Checks the shared memory ring buffer across two mappings of the same memory, a read-write one
 * for the writer and a read-only one, rebuilt from the writer's Bundle, for the reader. The same
 * section index locates the ring in both mappings. The reader must see the writer's values newest
 * first, and a read whose slot is overwritten while it runs must report failure.
 */
package com.htc.vr.core.jni

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedMemoryTransportTest {
    @Test
    fun readerOnSecondMappingSeesWritesAndRejectsOverrunReads() {
        val builder = SharedBuffer.Builder()
        // The section index returned here is how both mappings find the ring later.
        val section = builder.addSection(LockFreeRingBuffer.Builder(4, 8))
        val writerMemory = SharedMemory.create(builder.getTotalSize())
        val writerBuffer = builder.build(writerMemory.mapReadWrite())
        val writer = LockFreeRingBuffer.parse(writerBuffer.section(section))!!.Writer()

        // The reader's memory is rebuilt from the writer's Bundle, so both sides map the same
        // memory.
        val readerMemory = SharedMemory.from(writerMemory.toBundle())
        val ring = LockFreeRingBuffer.parse(SharedBuffer.parse(readerMemory.mapReadOnly())!!.section(section))!!
        val reader = ring.Reader()

        // Before any write, tryReadLast fails and does not run its block.
        assertFalse(reader.tryReadLast { })
        (1L..3L).forEach { v -> writer.write { it.putLong(v) } }
        var last = 0L
        assertTrue(reader.tryReadLast { last = it.getLong() })
        assertEquals(3L, last)
        var values = listOf<Long>()
        // With a count of 3, the sequence runs newest first: 3, 2, 1.
        assertTrue(reader.tryReadLast(3) { seq -> values = seq.map { it.getLong() }.toList() })
        assertEquals(listOf(3L, 2L, 1L), values)

        // four writes during the read wrap the ring and overwrite the slot being read
        assertFalse(reader.tryReadLast { (4L..7L).forEach { v -> writer.write { it.putLong(v) } } })
        // Both SharedMemory objects are closed, writer first.
        writerMemory.close()
        readerMemory.close()
    }
}
