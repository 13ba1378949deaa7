package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.IVRCompositor;
import com.htc.vr.core.IVRCompositorListener;

interface IVRCompositorManager {
    void registerCompositor(IVRCompositor compositor, in Bundle info);
    void unregisterCompositor(IVRCompositor compositor);
    void subscribeListener(IVRCompositorListener listener);
    void unsubscribeListener(IVRCompositorListener listener);
}
