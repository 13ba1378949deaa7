/*
 * Uses in-process server objects to check the compositor manager and the asset manager from the
 * client side. A compositor registered before any listener subscribes is still handed to that
 * listener once the main looper is idled. The surfaces the service creates for a layer reach the
 * layer's surfaceCreated. The asset test lists and opens files under a temporary folder, and a
 * missing file gives null.
 */
package com.htc.vr.core

import android.os.Looper
import android.view.Surface
import com.htc.vr.core.server.AssetManagerService
import com.htc.vr.core.server.CompositorManagerService
import com.htc.vr.core.server.CompositorService
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompositorAndAssetTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun compositorManagerHandsRegisteredCompositorToListener() {
        val manager = VRCompositorManager(CompositorManagerService())
        val info = VRCompositorInfo(displayWidth = 2880, displayHeight = 1600, displayRefreshRate = 90f)
        val service = CompositorService()
        // The compositor is registered before the listener subscribes, so this checks that a late
        // subscriber still receives it.
        manager.registerCompositor(service, info)
        val available = mutableListOf<VRCompositor>()
        manager.subscribeListener(object : VRCompositorManager.Listener() {
            override fun onCompositorAvailable(compositor: VRCompositor) { available += compositor }
            override fun onCompositorUnavailable(compositor: VRCompositor) {}
        })
        // The listener is called from the main looper, so nothing arrives until it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(info), available.map { it.info })

        val surfaces = mutableListOf<Surface>()
        available[0].registerLayer(object : IVRCompositorLayer.Stub() {
            override fun surfaceCreated(surface: Surface) { surfaces += surface }
            override fun surfaceDestroyed() {}
        }, 1440, 1600)
        // The surfaces passed to surfaceCreated must be exactly the service's layer surfaces, in
        // the same order.
        assertEquals(service.layerSurfaces.values.toList(), surfaces)
    }

    @Test
    fun assetManagerListsAndOpensRemoteAssets() {
        // The file is placed under dex/ inside the folder the asset service serves, so its asset
        // path is dex/module.dex.
        File(folder.newFolder("dex"), "module.dex").writeText("dex bytes")
        val assets = VRAssetManager(AssetManagerService(folder.root))

        assertArrayEquals(arrayOf("module.dex"), assets.list("dex"))
        assertEquals("dex bytes", assets.open("dex/module.dex")!!.bufferedReader().readText())
        // A missing asset opens as null rather than throwing.
        assertNull(assets.open("dex/missing.dex"))
    }
}
