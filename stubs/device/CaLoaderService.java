package device;

import android.binder.aidl.ICaLoaderRemote;
import android.content.Context;
import android.os.PowerManager;

/**
 * Stand-in for the system's android.binder.caloader service: pmWakeLock(true) acquires, and
 * pmWakeLock(false) releases when held, one partial wake lock that is not reference-counted.
 * Whoever plays the system registers it with
 * ShadowServiceManager.addBinderService("android.binder.caloader", ICaLoaderRemote.class, service).
 */
public class CaLoaderService extends ICaLoaderRemote.Stub {
    private final PowerManager.WakeLock wakeLock;

    public CaLoaderService(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "caloader");
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public void pmWakeLock(boolean isLock) {
        if (isLock) {
            wakeLock.acquire();
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
