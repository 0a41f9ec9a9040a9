/*
 * Keeps at most one screen wake lock in a static field shared by every caller. WakeUp acquires a
 * new lock only when none is held, and releaseWakeLock releases it and clears the field so the
 * next WakeUp builds a fresh one.
 */
package app.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtil {

    private static PowerManager.WakeLock wakeLock;

    // Turns the screen on and keeps it on until releaseWakeLock.
    public static void WakeUp(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:WakeLockUtil");
        wakeLock.acquire();
    }

    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
