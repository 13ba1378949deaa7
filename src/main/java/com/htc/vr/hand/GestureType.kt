/*
 * Maps integer gesture codes to gesture kinds, with INVALID at zero and reserved entries from
 * 0x20.
 */
package com.htc.vr.hand

enum class GestureType(val value: Int) {
    INVALID(0x00),
    UNKNOWN(0x01),
    FIST(0x02),
    FIVE(0x03),
    OK(0x04),
    THUMB_UP(0x05),
    INDEX_UP(0x06),
    INVERSE(0x07),
    RESERVED1(0x20),
    RESERVED2(0x21),
    RESERVED3(0x22),
    RESERVED4(0x23),
    RESERVED5(0x24),
    RESERVED6(0x25),
    RESERVED7(0x26),
    RESERVED8(0x27),
    RESERVED9(0x28),
    RESERVED10(0x29);

    companion object {
        /**
         * Returns null for any unmapped code, such as 0x08 through 0x1F.
         */
        fun getByValue(value: Int): GestureType? {
            return values().find { it.value == value }
        }
    }
}
