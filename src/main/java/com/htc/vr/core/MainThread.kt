/*
 * Runs work on the Android main looper and returns a CompletableFuture for its result. runOrPost
 * runs inline when already on that thread and otherwise posts through a Handler-backed executor,
 * which post always does.
 */
package com.htc.vr.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Supplier

object MainThread {
    private val mHandler = Handler(Looper.getMainLooper())
    private val mExecutor: Executor = Executor { mHandler.post(it) }

    fun <T> runOrPost(task: ()->T): CompletableFuture<T> {
        return if (onMainThread())
            // Runs synchronously, so an exception from task reaches the caller directly rather
            // than completing the future exceptionally.
            CompletableFuture.completedFuture(task())
        else
            post(task)
    }

    fun <T> runOrPost(callable: Callable<T>): CompletableFuture<T> {
        return runOrPost { callable.call() }
    }

    fun <T> post(task: ()->T): CompletableFuture<T> {
        return CompletableFuture.supplyAsync(Supplier { task() }, mExecutor)
    }

    fun <T> post(callable: Callable<T>): CompletableFuture<T> {
        return post { callable.call() }
    }

    fun onMainThread(): Boolean {
        // Compares loopers, so a background thread without a looper gives null and counts as
        // off-main.
        return Looper.getMainLooper() == Looper.myLooper()
    }

    fun checkOnMainThread() {
        if (!onMainThread())
            throw RuntimeException("should be called on main thread")
    }

    fun checkNotOnMainThread() {
        if (onMainThread())
            throw RuntimeException("should not be called on main thread")
    }
}
