/*
 * Describes a compositor's display size, refresh rate and per-eye size, and converts to and from a
 * Bundle; VRCompositorManager sends it via toBundle and its Listener rebuilds it via from.
 */
package com.htc.vr.core

import android.os.Bundle
import java.lang.reflect.Field

data class VRCompositorInfo (
        val displayWidth: Int = 0,
        val displayHeight: Int = 0,
        val displayRefreshRate: Float = 0.0f,
        val eyeWidth: Int = 0,
        val eyeHeight: Int = 0
) {

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    companion object {

        fun from(bundle: Bundle?): VRCompositorInfo {
            if (bundle == null) {
                // A null bundle gives all-zero dimensions and a zero refresh rate.
                return VRCompositorInfo()
            } else {
                // Fills same-named fields of a fresh instance from the bundle; keys without a field are skipped
                val clazz = VRCompositorInfo::class.java
                return clazz.newInstance().apply {
                    bundle.keySet().forEach { key ->
                        val value = bundle.get(key)
                        try {
                            val field: Field = clazz.getDeclaredField(key)
                            field.isAccessible = true
                            // Values must already have the field's type, an Int or a Float;
                            // otherwise set throws.
                            field.set(this, value)
                        } catch (e: NoSuchFieldException) {
                        }
                    }
                }
            }
        }
    }
}
