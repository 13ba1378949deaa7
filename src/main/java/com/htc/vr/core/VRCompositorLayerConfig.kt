/*
 * Describes a compositor layer as two per-eye lists of render targets, each pairing a target
 * rectangle with a texture rectangle. toBundle flattens it through BundleHelper, and from()
 * rebuilds it by reflection. The companion supplies preset rectangles and targets.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.os.Bundle

data class VRCompositorLayerConfig(
    var leftEyeTargets: MutableList<RenderTarget> = mutableListOf(),
    var rightEyeTargets: MutableList<RenderTarget> = mutableListOf()
) {
    fun toBundle(): Bundle {
        // Only the two list keys get their value replaced with BundleHelper.toBundles output;
        // every other value passes through unchanged.
        return BundleHelper.toBundle(this) { key, value ->
            when (key) {
                "leftEyeTargets" -> BundleHelper.toBundles(leftEyeTargets)
                "rightEyeTargets" -> BundleHelper.toBundles(rightEyeTargets)
                else -> value
            }
        }
    }

    data class RenderTarget(
        var targetRect: RectF = targetRectFullScreen,
        var textureRect: RectF = textureRectFullScreen
    ) {}

    companion object {
        /**
         * Each getter returns a new RectF on every access, so mutating a default or preset never
         * changes later ones. Target rects use -1..1 with top 1 and bottom -1; texture rects use
         * 0..1 with top 0.
         */
        val targetRectFullScreen get() = RectF(-1f, 1f, 1f, -1f)

        val targetRectLeftHalf get() = RectF(-1f, 1f, 0f, -1f)

        val targetRectRightHalf get() = RectF(0f, 1f, 1f, -1f)

        val textureRectFullScreen get() = RectF(0f, 0f, 1f, 1f)

        val textureRectLeftHalf get() = RectF(0f, 0f, 0.5f, 1f)

        val textureRectRightHalf get() = RectF(0.5f, 0f, 1f, 1f)

        /**
         * The eye presets fill the whole target and sample one horizontal half of the texture:
         * left eye x 0..0.5, right eye x 0.5..1.
         */
        val renderTargetLeftEye get() = RenderTarget(
            targetRectFullScreen, textureRectLeftHalf
        )

        val renderTargetRightEye get() = RenderTarget(
            targetRectFullScreen, textureRectRightHalf
        )

        // Rebuilds a config by reflection, setting each field named by a bundle key;
        // unknown keys are skipped.
        fun from(bundle: Bundle?): VRCompositorLayerConfig {
            // A null bundle gives a config with two empty lists.
            bundle ?: return VRCompositorLayerConfig()

            // Any value that is neither a List nor an Array throws, including null. Each element
            // must be a Bundle, or the cast throws.
            fun listFrom(value: Any?) = when (value) {
                is List<*> -> value
                is Array<*> -> value.toList()
                else -> throw RuntimeException("unsupported type: $value")
            }.map {
                val targetBundle = it as Bundle
                // newInstance relies on the no-arg constructor, which Kotlin generates because
                // every parameter has a default.
                RenderTarget::class.java.newInstance().also { r ->
                    targetBundle.keySet().forEach keySet@{ key ->
                        try {
                            val field = RenderTarget::class.java.getDeclaredField(key).apply {
                                isAccessible = true
                            }
                            // The raw bundle value is assigned with no type check, so a mismatched
                            // type makes Field.set throw.
                            field[r] = targetBundle[key]
                        } catch (e: NoSuchFieldException) {
                            return@keySet
                        }
                    }
                }
            }

            val clz = VRCompositorLayerConfig::class.java
            return clz.newInstance().also { r ->
                bundle.keySet().forEach keySet@{ key ->
                    try {
                        val field = clz.getDeclaredField(key).apply {
                            isAccessible = true
                        }
                        field[r] = when (key) {
                            "leftEyeTargets", "rightEyeTargets" -> listFrom(bundle[key])
                            else -> bundle[key]
                        }
                    } catch (e: NoSuchFieldException) {
                        // Only a missing field is skipped; any other reflection failure
                        // propagates.
                        return@keySet
                    }
                }
            }
        }
    }
}
