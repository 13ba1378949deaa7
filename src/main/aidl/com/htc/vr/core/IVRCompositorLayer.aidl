package com.htc.vr.core;

import android.view.Surface;

interface IVRCompositorLayer {
    void surfaceCreated(in Surface surface);
    void surfaceDestroyed();
}
