/*
 * Collects the StateLink's untyped key flow and passes each value through a collector that
 * converts it to the property's type.
 */
package com.htc.vr.core

import kotlin.reflect.KProperty0

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StateLinkStateFlowMap(private val upstream: Flow<Any?>, val property: KProperty0<*>): Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(StateLinkStateFlowMapCollector(collector, this))
    }
}
