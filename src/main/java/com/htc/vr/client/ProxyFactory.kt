/*
 * Builds a runtime proxy of T with ProxyBuilder, writing generated classes to dexCache, that
 * forwards each call across a chain of delegates.
 */
package com.htc.vr.client

import com.android.dx.stock.ProxyBuilder
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class ProxyFactory(@PublishedApi internal val dexCache: File) {

    inline fun <reified T : Any> create(vararg delegates: T): T {
        require(delegates.isNotEmpty())
        val last = delegates.last()
        val first = delegates.take(delegates.size - 1)
        // Each call goes to the first leading delegate that declares the method, else to the last one
        val handler = object : InvocationHandler {
            override fun invoke(proxy: Any, method: Method, args: Array<out Any>): Any? {
                first.forEach { delegate ->
                    try {
                        // getDeclaredMethod sees only methods declared on the delegate's own
                        // class, so inherited ones fall through to the next delegate.
                        val method =
                            delegate.javaClass.getDeclaredMethod(method.name, *method.parameterTypes)
                        return method.invoke(delegate, *args)
                    } catch (ignored: Exception) {
                    }
                }
                // getMethod also finds inherited public methods; if last lacks the method, the
                // exception propagates. For create(a, b, c), a and b are tried first and c handles
                // the rest.
                val m = last.javaClass.getMethod(method.name, *method.parameterTypes)
                return m.invoke(last, *args)
            }
        }
        val builder = ProxyBuilder.forClass(T::class.java).apply {
            dexCache(this@ProxyFactory.dexCache)
            handler(handler)
        }
        return builder.build()
    }
}
