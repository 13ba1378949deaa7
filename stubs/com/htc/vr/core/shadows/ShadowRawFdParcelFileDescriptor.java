// Stand-in for the raw descriptor side of android.os.ParcelFileDescriptor (fromFd, detachFd), which
// Robolectric's JVM host lacks: a "dup" here is a new open of /proc/self/fd/<fd>, and a detached
// descriptor is kept from the JVM's cleaner, as it then belongs to the caller (the shared memory's C).
package com.htc.vr.core.shadows;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowRawFdParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final List<RandomAccessFile> DETACHED = new ArrayList<>();

    @RealObject private ParcelFileDescriptor realPfd;

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implementation
    protected int detachFd() throws IOException {
        // read from a parcel, the real object holds the number; opened here, this shadow's file does
        FileDescriptor held = ReflectionHelpers.getField(realPfd, "mFd");
        int raw = ReflectionHelpers.getField(held, "fd");
        RandomAccessFile detached = new RandomAccessFile("/proc/self/fd/" + (raw >= 0 ? raw : getFd()), "rw");
        synchronized (DETACHED) {
            DETACHED.add(detached);
        }
        if (raw >= 0) {
            // the number stays with the Java object it came from; only this wrapper is done
            ReflectionHelpers.setField(realPfd, "mClosed", true);
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realPfd, "mGuard"), "close");
        } else {
            realPfd.close();
        }
        return ReflectionHelpers.getField(detached.getFD(), "fd");
    }
}
