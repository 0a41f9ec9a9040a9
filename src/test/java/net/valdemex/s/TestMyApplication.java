package net.valdemex.s;

import androidx.core.content.FileProvider;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;

import app.util.WakeLockUtil;

/**
 * The app as Robolectric hosts it, all tests in one process: FirebaseInitProvider, which starts Firebase on a
 * device, is not run by Robolectric, so the default FirebaseApp is started here once; and what an earlier test's
 * app left in static state (Glide's "tag used" flag, FileProvider's roots of that test's folders, a held wake
 * lock) is cleared, as a new process would have it.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
        try {
            Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.setBoolean(null, false);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WakeLockUtil.releaseWakeLock();
        super.onCreate();
    }
}
