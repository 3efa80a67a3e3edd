/*
 * Gives ParcelFileDescriptor a detachFd under Robolectric that returns the shadow's descriptor int
 * from getFd, so code that detaches a descriptor to pass it on can run.
 */
package host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host part: Robolectric's ParcelFileDescriptor lacks detachFd on the JVM. As on a device, it hands the
 * caller the descriptor's int, which the caller then owns.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
