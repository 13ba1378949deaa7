/*
 * Timestamped left and right skeletons; either side may be null and both start null.
 */
package com.htc.vr.hand

data class HandTracking(
        var right: HandSkeleton? = null,
        var left: HandSkeleton? = null,
        var timestamp: Long = 0)
