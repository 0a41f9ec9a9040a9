package net.valdemex.app.notice;

import android.app.Activity;
import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.valdemex.s.R;
import net.valdemex.s.TestServers;

/** The notice screens' tests: the app's server answers each /PushClient/ call in turn (the last answer repeats). */
@RunWith(RobolectricTestRunner.class)
public abstract class NoticeTestBase {
    static final String YES = "{\"result\":\"Y\"}", NO = "{\"result\":\"N\"}";
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Deque<String>> answers = new ConcurrentHashMap<>();
    private final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServers.start(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Map<String, String> fields = new HashMap<>();
                fields.put("call", request.getPath().replace("/PushClient/", ""));
                Matcher m = PART.matcher(request.getBody().readUtf8());
                while (m.find()) fields.put(m.group(1), m.group(2));
                calls.add(fields);
                Deque<String> q = answers.get(fields.get("call"));
                if (q == null) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
                return new MockResponse().setBody(q.size() > 1 ? q.poll() : q.peek());
            }
        });
    }

    /** Also clears Glide's mark of a used view tag, which would make the next test app's setTagId throw. */
    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void answer(String call, String... json) {
        answers.put(call, new ArrayDeque<>(Arrays.asList(json)));
    }

    /** The form fields of each request to this call so far. */
    List<Map<String, String>> sent(String call) {
        return calls.stream().filter(c -> call.equals(c.get("call"))).collect(Collectors.toList());
    }

    /** The form fields of the n-th request (from 0) to this call, once it has come. */
    Map<String, String> sent(String call, int n) throws InterruptedException {
        TestServers.await(() -> sent(call).size() > n);
        return sent(call).get(n);
    }

    /** The screen's list once it holds this many rows, laid out. */
    static RecyclerView rows(Activity screen, int count) throws InterruptedException {
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        TestServers.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return rv;
    }
}
