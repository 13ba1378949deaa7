// Stand-in for the EGL driver's class init behind android.opengl.EGL14 (_nativeClassInit), a no-op on
// Robolectric's JVM host that leaves EGL_NO_CONTEXT/DISPLAY/SURFACE null: it sets them to handle 0,
// as the driver does. Every EGL call stays with Robolectric's ShadowEGL14.
package com.htc.vr.core.shadows;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowEGL14Handles extends ShadowEGL14 {
    @Implementation
    protected static void _nativeClassInit() {
        EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L));
    }
}
