/*
 * Groups hand-tracking extension constants and a gesture profile that round-trips through a
 * Bundle: from fills a Profile reflectively, and toBundle delegates to BundleHelper.
 */
package com.htc.vr.ext

import android.os.Bundle
import com.htc.vr.core.BundleHelper
import com.htc.vr.hand.GestureType

class HandExt {
    companion object {
        const val EVENT_ABNORMAL = 0x01
    }

    class Tracker {
        companion object {
            const val VERSION = 0x02
        }
    }

    class Gesture {
        companion object {
            const val VERSION = 0x02
        }

        data class Profile(
                var demand: Set<GestureType> = setOf()
        ) {
            companion object {
                fun from(bundle: Bundle): Profile {
                    // newInstance needs a no-argument constructor, which exists because every
                    // Profile parameter has a default.
                    val clazz = Profile::class.java
                    // Copies each bundle entry into the declared field of the same name, skipping unknown keys
                    return clazz.newInstance().apply {
                        for (key in bundle.keySet()) {
                            val o = bundle.get(key)
                            try {
                                val field = clazz.getDeclaredField(key)
                                // Kotlin backing fields are private, so access checks must be
                                // lifted before the value can be written.
                                field.isAccessible = true
                                field.set(this, o)
                            } catch (e: NoSuchFieldException) {
                            }
                        }
                    }
                }
            }

            fun toBundle(): Bundle = BundleHelper.toBundle(this)
        }
    }
}
