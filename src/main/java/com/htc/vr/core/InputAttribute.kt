/*
 * Holds an input's id, capability and axis type, read from and written to a Bundle, with equality
 * by id alone.
 */
package com.htc.vr.core

import android.os.Bundle

data class InputAttribute(
        val id: Int = 0,
        val capability: Int = 0,
        val axisType: Int = 0) {

    companion object {
        fun from(bundle: Bundle?): InputAttribute {
            if (bundle == null) return InputAttribute()

            val clazz = InputAttribute::class.java
            // fill the declared fields matching the bundle keys
            return clazz.newInstance().apply {
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)

                    try {
                        val field = clazz.getDeclaredField(key)
                        field.isAccessible = true
                        field.set(this, value)
                    } catch (e: NoSuchFieldException) {
                    }
                }
            }
        }
    }

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    override fun equals(other: Any?): Boolean {
        // Capability and axisType are ignored, so two attributes with the same id count as one in
        // sets and maps.
        return other is InputAttribute && this.id == other.id
    }

    override fun hashCode(): Int {
        // Only id, as in equals, so equal attributes share a hash code.
        return id
    }

}
