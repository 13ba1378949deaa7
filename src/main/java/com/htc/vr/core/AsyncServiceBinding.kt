/*
 * Turns an Android service binding into futures. bindAsync binds on the application context. The
 * connection completes future with the binder once connected. Completes future with null if
 * bindService fails or the binding is closed first. futureDisconnected completes when the service
 * disconnects. close unbinds and is meant to follow bindAsync once the binder is no longer needed.
 */
package com.htc.vr.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CompletableFuture

class AsyncServiceBinding private constructor(private val appContext: Context) : AutoCloseable {
	val future = CompletableFuture<IBinder?>()
	val futureDisconnected = CompletableFuture<Unit>()
	private val connection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			Logger.i("[AsyncServiceBinding] onServiceConnected: name=$name, binder=$service, binding=${this@AsyncServiceBinding}")
			future.complete(service)
		}

		override fun onServiceDisconnected(name: ComponentName) {
			Logger.i("[AsyncServiceBinding] onServiceDisconnected: name=$name, binding=${this@AsyncServiceBinding}")
			futureDisconnected.complete(Unit)
		}
	}

	override fun close() {
		unbind(appContext, this)
	}

	companion object{
		fun bindAsync(context: Context, intent: Intent): AsyncServiceBinding {
			val appContext = context.applicationContext
			val binding = AsyncServiceBinding(appContext)
			Logger.i("[AsyncServiceBinding] bindAsync: intent=$intent, binding=$binding")
			val ok = appContext.bindService(intent, binding.connection, Context.BIND_AUTO_CREATE)
			if (!ok) {
				Logger.i("[AsyncServiceBinding] failed to bind service: $intent")
				binding.future.complete(null)
			}
			return binding
		}

		fun unbind(context: Context, binding: AsyncServiceBinding) {
			Logger.i("[AsyncServiceBinding] unbind: binding=$binding")
			// Completing with null releases anyone still waiting on the binder. A future that
			// already holds a binder keeps it, because a CompletableFuture can only be completed
			// once.
			binding.future.complete(null)
			context.applicationContext.unbindService(binding.connection)
		}

	}
}
