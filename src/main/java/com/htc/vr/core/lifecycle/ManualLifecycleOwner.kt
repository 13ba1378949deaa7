/*
 * Lets callers drive an Android lifecycle by hand, so observers of this owner follow whatever
 * state is assigned.
 */
package com.htc.vr.core.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class ManualLifecycleOwner : LifecycleOwner {
    private val mRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = mRegistry

    /**
     * Assigning a state makes the registry dispatch each intermediate lifecycle event to
     * observers.
     */
    var state: Lifecycle.State
        set(state) { mRegistry.currentState = state }
        get() = mRegistry.currentState
}
