/*
 * Holds a client's version details plus an optional extra Bundle and converts it to and from a
 * Bundle, with toBundle delegating to BundleHelper and from rebuilding an instance by matching
 * bundle keys to declared field names.
 */
package com.htc.vr.core

import android.os.Bundle
import java.lang.reflect.Field

data class VRClientProfile (
        val versionCode: Int = 0,
        val versionName: String = "",
        val apiVersion: Int = 0,
        var extra: Bundle? = null
) {

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    companion object {

        fun from(bundle: Bundle): VRClientProfile {
            // Fills same-named fields of a fresh instance from the bundle; keys without a field are skipped
            val clazz = VRClientProfile::class.java
            return clazz.newInstance().apply {
                bundle.keySet().forEach { key ->
                    val value = bundle.get(key)
                    try {
                        val field: Field = clazz.getDeclaredField(key)
                        field.isAccessible = true
                        // Only a missing field is tolerated; a value of the wrong type makes set
                        // throw.
                        field.set(this, value)
                    } catch (e: NoSuchFieldException) {
                    }
                }
            }
        }
    }
}
