// Stand-in for the VR server's compositor side: IVRCompositorManager keeps the compositors that
// register and tells every subscribed listener, as privileged, which ones are available; the
// IVRCompositor keeps the output surfaces it is given and hands each layer a surface of the size
// it asks for.
package com.htc.vr.core.server

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.IBinder
import android.view.Surface
import com.htc.vr.core.IVRCompositor
import com.htc.vr.core.IVRCompositorLayer
import com.htc.vr.core.IVRCompositorListener
import com.htc.vr.core.IVRCompositorManager
import com.htc.vr.core.Logger

class CompositorManagerService : IVRCompositorManager.Stub() {
    private val compositors = linkedMapOf<IBinder, Pair<IVRCompositor, Bundle>>()
    private val listeners = linkedMapOf<IBinder, IVRCompositorListener>()

    override fun registerCompositor(compositor: IVRCompositor, info: Bundle) {
        Logger.d("[CompositorManagerService] registerCompositor info=$info")
        compositors[compositor.asBinder()] = compositor to info
        listeners.values.forEach { it.onCompositorAvailable(compositor, info, true) }
    }

    override fun unregisterCompositor(compositor: IVRCompositor) {
        Logger.d("[CompositorManagerService] unregisterCompositor")
        compositors.remove(compositor.asBinder())?.let { (c, _) ->
            listeners.values.forEach { it.onCompositorUnavailable(c, true) }
        }
    }

    override fun subscribeListener(listener: IVRCompositorListener) {
        Logger.d("[CompositorManagerService] subscribeListener")
        listeners[listener.asBinder()] = listener
        compositors.values.forEach { (c, info) -> listener.onCompositorAvailable(c, info, true) }
    }

    override fun unsubscribeListener(listener: IVRCompositorListener) {
        Logger.d("[CompositorManagerService] unsubscribeListener")
        listeners.remove(listener.asBinder())
    }
}

class CompositorService : IVRCompositor.Stub() {
    val outputSurfaces = linkedMapOf<IBinder, Surface>()
    val layerSurfaces = linkedMapOf<IBinder, Surface>()

    override fun registerOutputSurface(token: IBinder, surface: Surface, width: Int, height: Int) {
        Logger.d("[CompositorService] registerOutputSurface ${width}x$height")
        outputSurfaces[token] = surface
    }

    override fun unregisterOutputSurface(token: IBinder) {
        Logger.d("[CompositorService] unregisterOutputSurface")
        outputSurfaces.remove(token)
    }

    override fun registerLayer(layer: IVRCompositorLayer, width: Int, height: Int, order: Int, config: Bundle?) {
        Logger.d("[CompositorService] registerLayer ${width}x$height order=$order config=$config")
        val surface = Surface(SurfaceTexture(0).apply { setDefaultBufferSize(width, height) })
        layerSurfaces[layer.asBinder()] = surface
        layer.surfaceCreated(surface)
    }

    override fun unregisterLayer(layer: IVRCompositorLayer) {
        Logger.d("[CompositorService] unregisterLayer")
        layerSurfaces.remove(layer.asBinder())?.let {
            layer.surfaceDestroyed()
            it.release()
        }
    }
}
