/*
 * Resolves JNI field and method IDs from Kotlin or Java reflection objects. Each lookup passes the
 * declaring class, the member name and a signature built by ReflectionHelper to a native lookup
 * that returns the ID as a Long.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ReflectionHelper
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaMethod

object JniHelper
{
    // javaField is null when the property has no backing field, so the !! throws for such
    // properties.
    fun getFieldID(property: KProperty<*>): Long =
        getFieldID(property.javaField!!)

    fun getFieldID(field: Field): Long =
        nGetFieldID(field.declaringClass, field.name, ReflectionHelper.getSignature(field.type))

    // javaMethod is null for constructors and for functions without a Java method, so the !!
    // throws for them.
    fun getMethodID(function: KFunction<*>): Long =
        getMethodID(function.javaMethod!!)

    fun getMethodID(method: Method): Long =
        nGetMethodID(method.declaringClass, method.name, ReflectionHelper.getSignature(method))

    @JvmStatic
    private external fun nGetFieldID(clazz: Class<*>, name: String, signature: String): Long

    @JvmStatic
    private external fun nGetMethodID(clazz: Class<*>, name: String, signature: String): Long
}
