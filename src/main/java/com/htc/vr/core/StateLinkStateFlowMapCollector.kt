/*
 * Converts each upstream value to the property's erased return class with BundleHelper.convert
 * before emitting it to the wrapped collector.
 */
package com.htc.vr.core

import kotlin.reflect.jvm.jvmErasure

import kotlinx.coroutines.flow.FlowCollector

class StateLinkStateFlowMapCollector(private val collector: FlowCollector<Any?>, private val parent: StateLinkStateFlowMap):
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(BundleHelper.convert(value, parent.property.returnType.jvmErasure.java))
    }
}
