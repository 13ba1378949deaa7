/*
 * Wraps a value whose every assignment notifies the registered (old, new) observers; a late
 * observer is replayed one change from the initial value if the value now differs from it.
 */
package com.htc.vr.core

import kotlin.properties.Delegates

class Observable<T>(
    private val initialValue: T
) {
    internal val observers = mutableSetOf<(T,T)->Unit>()

    // every assignment is forwarded to the observers as (old, new)
    var value: T by Delegates.observable(initialValue) { _, old, new ->
        observers.forEach { it(old, new) }
    }

    fun addObserver(observer: (T,T)->Unit): Observable<T> {
        observers.add(observer)

        // Compared with equals, so a value changed and then set back to initialValue is not
        // replayed.
        if (value != initialValue)
            observer(initialValue, value)

        return this
    }

    fun removeObserver(observer: (T,T)->Unit): Observable<T> {
        observers.remove(observer)
        return this
    }

    operator fun plusAssign(observer: (T,T)->Unit) {
        addObserver(observer)
    }

    operator fun minusAssign(observer: (T,T)->Unit) {
        removeObserver(observer)
    }
}
