/*
 * Holds a flag and callbacks: connect runs a callback at once if the flag is set, else queues it
 * until set(true) runs and clears the queue.
 */
package com.htc.vr.core

class TriggerProperty {

    private val triggers = mutableListOf<() -> Unit>()

    private var value = false

    fun set(v: Boolean) {
        value = v

        if (!value) return

        for (trigger in triggers)
            trigger()

        triggers.clear()
    }

    fun connect(trigger: () -> Unit) {
        if (value)
            trigger()
        else
            triggers += trigger
    }
}
