/*
 * Builds JVM type descriptors for classes, methods and Kotlin functions. It also turns an IBinder
 * into its AIDL proxy by matching the binder's descriptor against the interface's canonical name
 * and then reflectively calling the nested Stub's asInterface.
 */
package com.htc.vr.core

import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Method
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaMethod

object ReflectionHelper {
    fun getSignature(clazz: Class<*>): String {
        if (clazz.isArray) {
            // Arrays recurse on the element type, e.g. Array<IntArray> gives "[[I".
            return "[" + getSignature(clazz.componentType!!)
        }

        // Primitives map to single letters; any other class becomes L, its name with dots turned
        // to slashes, and a semicolon, e.g. String gives "Ljava/lang/String;".
        return when (clazz) {
            Byte::class.java -> "B"
            Char::class.java -> "C"
            Short::class.java -> "S"
            Int::class.java -> "I"
            Long::class.java -> "J"
            Float::class.java -> "F"
            Double::class.java -> "D"
            Boolean::class.java -> "Z"
            Void::class.java -> "V"
            Void.TYPE -> "V"
            else -> "L" + clazz.name.replace(".", "/") + ";"
        }
    }

    /**
     * e.g. a method taking (Int, String) and returning Boolean yields "(ILjava/lang/String;)Z".
     */
    fun getSignature(method: Method): String {
        val builder = StringBuilder()
        builder.append('(')
        method.parameterTypes.forEach { builder.append(getSignature(it)) }
        builder.append(')')
        builder.append(getSignature(method.returnType))
        return builder.toString()
    }

    fun <T> getSignature(function: KFunction<T>): String {
        return getSignature(function.javaMethod!!)
    }

    inline fun <reified T: IInterface> asInterface(binder: IBinder?): T? {
        return if (binder != null)
            asInterface(binder, T::class.java) as T
        else
            null
    }

    fun asInterface(binder: IBinder, clazz: Class<out IInterface>): IInterface {
        if (binder.interfaceDescriptor != clazz.canonicalName)
            throw IllegalArgumentException("expect interface ${clazz.canonicalName} but got ${binder.interfaceDescriptor}")

        val stub = clazz.classes.first { it.simpleName == "Stub" }
        val asInterfaceMethod = stub.methods.first { it.name == "asInterface" }
        return asInterfaceMethod.invoke(null, binder) as IInterface
    }
}
