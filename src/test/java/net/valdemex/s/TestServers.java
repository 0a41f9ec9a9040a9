package net.valdemex.s;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.shadows.ShadowLooper;

import app.util.AppUtil;

/** A local server on the port of the app's server setting, and a wait for the app's answers. */
public final class TestServers {
    private TestServers() {}

    public static MockWebServer start(Context context) throws IOException {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), Uri.parse(AppUtil.getServerUrl(context)).getPort());
        return server;
    }

    /** Runs the main looper until the condition holds (Retrofit answers on the main thread), at most 5 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in 5 s");
    }
}
