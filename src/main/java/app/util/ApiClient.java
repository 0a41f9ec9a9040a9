/*
 * Creates Retrofit service proxies whose calls go through one shared OkHttpClient, parse replies
 * with a lenient Gson and deliver callbacks on the main looper. The one-argument form points them
 * at the configured server URL.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Static, so every ApiClient and every service built from it share the same connection pool
     * and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    // A Retrofit service on the push server (AppUtil.getServerUrl).
    public <T> T createService(Class<T> service) {
        return createService(service, AppUtil.getServerUrl(context));
    }

    // Callbacks run on the main thread, as the callers update views from them.
    public <T> T createService(Class<T> service, String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build()
                .create(service);
    }
}
