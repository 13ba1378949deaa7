/*
 * Drives ClientModuleUpdater against an in-process VRServer registered on the Robolectric
 * application, first with no update offered and then with one. The updater reports false and
 * writes nothing when no update is offered. Once the server offers an apk and a version code, it
 * reports true and places a byte-for-byte copy under the module directory.
 */
package com.htc.vr.client

import com.htc.vr.core.server.VRServer
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientModuleUpdaterTest {
    @Test
    fun offeredUpdateIsCopiedAndNoneIsReportedFalse() {
        val server = VRServer().apply { register(RuntimeEnvironment.getApplication()) }
        val moduleDir = Files.createTempDirectory("module").toFile()
        val config = MainClientModule.Config(1, "1.0", moduleDir, RuntimeEnvironment.getApplication(), null)
        val copy = File(moduleDir, "update/client-module.apk")

        // No apk is offered yet, so the update resolves to false and no file is created under
        // update/.
        assertFalse(ClientModuleUpdater(config).updateAsync().await())
        assertFalse(copy.exists())

        server.update.apk = File(moduleDir, "offered.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4, 42)) }
        server.update.versionCode = 3099047
        // A fresh updater is built from the same config, and it copies the offered apk to
        // update/client-module.apk inside moduleDir.
        assertTrue(ClientModuleUpdater(config).updateAsync().await())
        assertArrayEquals(server.update.apk!!.readBytes(), copy.readBytes())
    }
}
