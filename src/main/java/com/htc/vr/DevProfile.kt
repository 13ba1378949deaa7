/*
 * Mutable data holder of seven device feature flags, each false until a caller sets it.
 */
package com.htc.vr

/**
 * Generated equality and copy cover all seven flags.
 */
data class DevProfile(
        var hasPassthroughImage: Boolean = false,
        var hasPassthroughOverlay: Boolean = false,
        var hasHandTracking: Boolean = false,
        var hasHandGesture: Boolean = false,
        var hasElectronicHand: Boolean = false,
        var hasColorGamutsRGB: Boolean = false,
        var hasColorGamutP3: Boolean = false,
) {
}
