package com.htc.vr.client

import android.os.Bundle

import com.htc.vr.DevProfile
import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.Logger

/** Client-side access to the developer's profile service. */
class VRDevProfile constructor(
  private val mService: IVRDevProfile,
  private val mReleaseService: () -> Unit
) : AutoCloseable {
  /**
   * Loads the current developer's profile from the service.
   *
   * @return The current [DevProfile].
   */
  fun load(): DevProfile {
    return try {
      // Any exception, including a type mismatch from from(), yields a default profile instead of
      // propagating.
      from(mService.load())
    } catch (ex: Exception) {
      Logger.w("[VRProfile] $ex")
      ex.printStackTrace()
      DevProfile()
    }
  }

  private fun from(bundle: Bundle?): DevProfile {
    bundle ?: return DevProfile()
    // Copy every bundle entry into the field of the same name; unknown keys are skipped.
    val clazz = DevProfile::class.java
    // newInstance needs an accessible no-argument constructor on DevProfile.
    val profile = clazz.newInstance()
    bundle.keySet().forEach { key ->
      val value = bundle.get(key)
      try {
        val field = clazz.getDeclaredField(key)
        field.isAccessible = true
        // A value whose type does not match the field throws here and is not caught locally.
        field.set(profile, value)
      } catch (e: NoSuchFieldException) {
      }
    }
    return profile
  }

  override fun close() {
    mReleaseService()
  }
}
