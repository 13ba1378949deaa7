/*
 * Codes the right hand as 1 and the left as 2; unmatched lookups return null.
 */
package com.htc.vr.hand

enum class Hand(val value: Int) {
    RIGHT(0x01),
    LEFT(0x02),

    ;

    companion object {
        fun getByValue(value: Int): Hand? {
            return values().find {
                it.value == value
            }
        }
    }
}
