/*
 * Codes hand models without (1) or with (2) controller; other codes look up as null.
 */
package com.htc.vr.hand

enum class HandModelType(val value: Int) {
    WithoutController(0x01),
    WithController(0x02);

    companion object {
        fun getByValue(value: Int): HandModelType? {
            return HandModelType.values().find { it.value == value }
        }
    }
}
