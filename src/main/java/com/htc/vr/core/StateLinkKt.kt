/*
 * Holds the shared log tag and message code, plus an extension that finds a property's StateLink
 * delegate and returns its typed flow.
 */
@file:JvmName("StateLinkKt")

package com.htc.vr.core

import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

import kotlinx.coroutines.flow.Flow

internal const val TAG = "[StateLink]"

internal const val MESSAGE_PROPERTY_UPDATE = 2001

fun <T> KProperty0<T>.stateFlow(): Flow<T> {
    isAccessible = true
    return (getDelegate() as StateLink).stateFlow(this)
}
