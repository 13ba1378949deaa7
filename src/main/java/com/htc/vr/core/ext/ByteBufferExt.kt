/*
 * Switches a buffer to native byte order and returns it for chaining.
 */
package com.htc.vr.core.ext

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteBuffer.nativeOrder() = apply { order(ByteOrder.nativeOrder()) }
