/*
 * Holds a value that, once set non-null, is handed to every waiting listener exactly once; later
 * registrations run immediately, and setting null makes new listeners queue again.
 */
package com.htc.vr.core

class LatchField<T> {
    private var value: T? = null
    private val listeners = mutableListOf<(T)->Unit>()

    fun set(value: T?) {
        this.value = value
        if (value != null) {
            listeners.forEach { it(value) }
            listeners.clear()
        }
    }

    fun register(listener: (T)->Unit) {
        val value = value
        if (value != null) {
            listener(value)
        }
        else {
            listeners.add(listener)
        }
    }
}
