package com.htc.vr.client

import com.htc.vr.component.IVRHmd

/** Client-side handle to the head-mounted display service; close() releases it. */
class VRHmd internal constructor(
    private val mService: IVRHmd,
    private val mReleaseService: () -> Unit
) : AutoCloseable {
    override fun close() {
        mReleaseService()
    }
}
