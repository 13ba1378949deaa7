/*
 * Holds client options and converts them to and from a Bundle; a null bundle yields all defaults.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRClientConfiguration(
    var useRemoteCompositor: Boolean = false,
    var useRemoteCamera: Boolean = true,
) {
    fun toBundle(): Bundle = BundleHelper.toBundle(this)

    companion object {
        fun from(bundle: Bundle?): VRClientConfiguration {
            if (bundle == null) return VRClientConfiguration()

            val clazz = VRClientConfiguration::class.java
            // All constructor parameters have defaults, so Kotlin provides the no-argument
            // constructor this reflection call needs.
            val instance = clazz.newInstance()
            // Each key is matched by name to a declared field and its value set by reflection;
            // fields with no key keep their defaults.
            bundle.keySet().forEach { key ->
                val value = bundle.get(key)

                try {
                    clazz.getDeclaredField(key).also {
                        it.isAccessible = true
                        it.set(instance, value)
                    }
                } catch (ex: NoSuchFieldException) {
                    // keys without a matching field are skipped
                }
            }
            return instance
        }
    }

}
