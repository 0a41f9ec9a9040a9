package net.valdemex.s;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

/**
 * The app as Robolectric hosts it, in one process for all tests: FirebaseInitProvider, which starts Firebase on a
 * device, is not run by Robolectric, so the default FirebaseApp is started here once; and Glide's "tag used" flag
 * of an earlier test's app is cleared, as a new process would have it.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
        try {
            Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
