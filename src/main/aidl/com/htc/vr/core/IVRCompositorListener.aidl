package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.IVRCompositor;

interface IVRCompositorListener {
    void onCompositorAvailable(IVRCompositor binder, in Bundle info, boolean isPrivileged);
    void onCompositorUnavailable(IVRCompositor binder, boolean isPrivileged);
}
