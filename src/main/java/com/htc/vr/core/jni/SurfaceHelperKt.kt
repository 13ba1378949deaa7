/*
 * Adds extension properties and a setter on Surface that forward to SurfaceHelper, plus dump,
 * which logs the format in hex with the width and height.
 */
@file:JvmName("SurfaceHelperKt")

package com.htc.vr.core.jni

import android.view.Surface

import com.htc.vr.core.Logger

val Surface.format: Int
    get() = SurfaceHelper.getFormat(this)

val Surface.width: Int
    get() = SurfaceHelper.getWidth(this)

val Surface.height: Int
    get() = SurfaceHelper.getHeight(this)

fun Surface.setGeometry(width: Int, height: Int, format: Int) {
    SurfaceHelper.setGeometry(this, width, height, format)
}

fun Surface.dump() {
    Logger.i("$this: format=0x${format.toString(16)}, width=$width, height=$height")
}
