/*
 * Checks both outcomes of AsyncServiceBinding.bindAsync under Robolectric's shadow application. A
 * component the shadow declares unbindable gives a future already completed with null. A component
 * mapped to a Binder completes with that binder once the main looper delivers the connection.
 */
package com.htc.vr.core

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Looper
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AsyncServiceBindingTest {
    @Test
    fun completesWithBinderOnConnectAndWithNullOnFailedBind() {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName("com.example.server", "com.example.server.Service")
        val missing = ComponentName("com.example.server", "com.example.server.Missing")
        val binder = Binder()
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder)
        shadowOf(app).declareComponentUnbindable(missing)

        val failed = AsyncServiceBinding.bindAsync(app, Intent().setComponent(missing))
        // getNow returns its argument only while the future is pending, so getting null back
        // proves the future already completed with null.
        assertNull(failed.future.getNow(binder))

        val bound = AsyncServiceBinding.bindAsync(app, Intent().setComponent(service))
        // The connection is delivered on the main looper, so the future completes only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(binder, bound.future.getNow(null))
        // close ends the binding once the test is done with it.
        bound.close()
    }
}
