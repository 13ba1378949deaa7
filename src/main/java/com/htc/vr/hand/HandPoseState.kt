/*
 * Sealed base for hand pose states; HandPinchState is one subtype.
 */
package com.htc.vr.hand

sealed class HandPoseState
