// Stand-in for the native VR runtime (libwvr_runtime) on the sdk's Kotlin side: the calls its
// shadows receive, printed and kept in order so a run or test can see what reached the runtime.
package com.htc.vr.sdk.shadows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class ComponentRuntimeLog {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static final AtomicLong handles = new AtomicLong();

    static void log(String call) {
        System.out.println("[wvr_runtime] " + call);
        calls.add(call);
    }

    /** A fresh native handle, as the runtime hands out for each object it creates. */
    static long newHandle() {
        return handles.incrementAndGet();
    }
}
