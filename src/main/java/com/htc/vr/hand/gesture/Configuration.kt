/*
 * Lists gesture capabilities; identity builds a new configuration with no capabilities on each
 * access.
 */
package com.htc.vr.hand.gesture

import com.htc.vr.hand.GestureType

data class Configuration(
    var capabilities: Array<GestureType> = emptyArray()
) {
    companion object {
        @JvmStatic
        val identity: Configuration
            get() {
                return Configuration(emptyArray())
            }
    }
}
