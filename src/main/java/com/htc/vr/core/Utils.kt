package com.htc.vr.core

import java.nio.Buffer

internal object Utils {
    /**
     * 1 when the given bit of mask is set, else 0.
     */
    fun getValueInt(mask: Int, bit: Int): Int = (mask ushr bit) and 1

    /**
     * Bit 0 first, with a space before every fourth bit, matching DeviceInformation's header row.
     */
    fun getBitmaskString(mask: Int): String {
        val sb = StringBuilder()
        for (i in 0..31) {
            if (i % 4 == 0) sb.append(" ")
            sb.append(getValueInt(mask, i))
        }
        return sb.toString()
    }
}

fun FloatArray.toBuffer(): Buffer = GLHelper.createDirectBuffer(this)
