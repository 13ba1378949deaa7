/*
 * Wraps an optional service-manager binder so it can travel as a Bundle: toBundle delegates to
 * BundleHelper, and from reverses it by reflection.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import java.lang.reflect.Field

data class VRComponentConfiguration (
        var serviceManager: IBinder? = null
) {

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    companion object {

        fun from(bundle: Bundle?): VRComponentConfiguration {
            // A null bundle yields the default instance, whose serviceManager is null.
            if (bundle == null) {
                return VRComponentConfiguration()
            } else {
                // Fills same-named fields of a fresh instance from the bundle; keys without a field are skipped
                val clazz = VRComponentConfiguration::class.java
                // newInstance uses the no-argument constructor Kotlin emits because every
                // parameter has a default; a non-IBinder value under the serviceManager key makes
                // set throw.
                return clazz.newInstance().apply {
                    bundle.keySet().forEach { key ->
                        val value = bundle.get(key)
                        try {
                            val field: Field = clazz.getDeclaredField(key)
                            field.isAccessible = true
                            field.set(this, value)
                        } catch (e: NoSuchFieldException) {
                        }
                    }
                }
            }
        }
    }
}
