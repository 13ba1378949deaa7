/*
 * Exposes native width, height and format queries and a geometry setter for a Surface; first use
 * of the object runs nInit once.
 */
package com.htc.vr.core.jni

import android.view.Surface

object SurfaceHelper {
    @JvmStatic
    private external fun nInit()

    init { nInit() }

    @JvmStatic
    external fun getWidth(surface: Surface): Int
    @JvmStatic
    external fun getHeight(surface: Surface): Int
    @JvmStatic
    external fun getFormat(surface: Surface): Int
    @JvmStatic
    external fun setGeometry(surface: Surface, width: Int, height: Int, format: Int)
}
