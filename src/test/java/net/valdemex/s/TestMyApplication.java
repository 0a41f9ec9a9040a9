package net.valdemex.s;

import com.google.firebase.FirebaseApp;

/**
 * The app as Robolectric hosts it: FirebaseInitProvider, which starts Firebase on a device, is not run by
 * Robolectric, so the default FirebaseApp is started here, once per sandbox.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
