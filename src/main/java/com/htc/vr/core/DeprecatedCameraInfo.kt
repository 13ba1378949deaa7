/*
 * Holds camera image info that round-trips through a Bundle. toBundle goes through BundleHelper,
 * and from copies each bundle key into the field of the same name by reflection.
 */
package com.htc.vr.core

import android.os.Bundle

data class DeprecatedCameraInfo (
	val imgType: Int = 0,
	val imgFormat: Int = 0,
	val imgWidth: Int = 0,
	val imgHeight: Int = 0,
	val imgSize: Int = 0
) {
	fun toBundle() = BundleHelper.toBundle(this)

	companion object {
		// A null bundle returns the default instance, with every field 0.
		fun from(bundle: Bundle?) =
			bundle?.let{
				val clazz = DeprecatedCameraInfo::class.java
				val info = clazz.newInstance()
				for (key in bundle.keySet()) {
					try {
						val value = bundle.get(key)
						val field = clazz.getDeclaredField(key)
						field.isAccessible = true
						field.set(info, value)
					} catch (e: NoSuchFieldException) {
						// keys without a matching field are skipped
					}
				}
				info
			} ?: DeprecatedCameraInfo()
	}
}
