// Stands in for dexmaker's ProxyBuilder (com.linkedin.dexmaker:dexmaker), whose proxies are Dalvik
// bytecode that the JVM host cannot load. It does the same job on the JVM: a subclass of the given
// class whose every overridable method goes to the handler, generated with ByteBuddy.
package com.android.dx.stock;

import static net.bytebuddy.matcher.ElementMatchers.isFinalizer;
import static net.bytebuddy.matcher.ElementMatchers.not;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

public final class ProxyBuilder<T> {
    private final Class<T> baseClass;
    private InvocationHandler handler;

    private ProxyBuilder(Class<T> baseClass) {
        this.baseClass = baseClass;
    }

    public static <T> ProxyBuilder<T> forClass(Class<T> clazz) {
        return new ProxyBuilder<>(clazz);
    }

    /** The class is made in memory here, so there is no cache to write. */
    public ProxyBuilder<T> dexCache(File dexCacheParent) {
        return this;
    }

    public ProxyBuilder<T> handler(InvocationHandler handler) {
        this.handler = handler;
        return this;
    }

    public T build() throws IOException {
        Class<? extends T> proxyClass = new ByteBuddy()
                .subclass(baseClass)
                .method(not(isFinalizer()))
                .intercept(MethodDelegation.to(new Dispatcher(handler)))
                .make()
                .load(baseClass.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
        try {
            return proxyClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** Hands each call to the handler with its arguments as an array, empty for none, as dexmaker does. */
    public static final class Dispatcher {
        private final InvocationHandler handler;

        Dispatcher(InvocationHandler handler) {
            this.handler = handler;
        }

        @RuntimeType
        public Object invoke(@This Object proxy, @Origin Method method, @AllArguments Object[] args) throws Throwable {
            return handler.invoke(proxy, method, args);
        }
    }
}
