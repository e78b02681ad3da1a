package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /** Judged like the SDK's own models: code 0 and a non-empty result. */
    public static class Sample implements ResponseModel {
        String name;

        @Override
        public boolean isSuccess(int status, JSONObject body) {
            return new JSONLint().same(0, "code").notEmpty("result").on(body);
        }

        @Override
        public void parse(JSONObject data) {
            name = data.optString("name");
        }
    }

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String api(String name) {
        return "http://127.0.0.1:" + server.port() + "/api/" + name;
    }

    /** Runs the request and idles the main looper until the listener has been called there. */
    private static <T extends ResponseModel> AlResult<T> run(Request request, Class<T> type) throws InterruptedException {
        AtomicReference<AlResult<T>> result = new AtomicReference<>();
        request.execute(type, result::set);
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void successIsParsedFromResult() throws Exception {
        AlResult<Sample> result = run(Request.post().api(api("support-sample"))
                .body(Collections.singletonMap("token", "a b")), Sample.class);

        assertTrue(result.success());
        assertEquals(0, result.code());
        assertEquals("stub", result.data().name);
        assertEquals("token=a+b", server.requests("/api/support-sample").get(0).body());
    }

    @Test
    public void failingCodeReachesListener() throws Exception {
        AlResult<Sample> result = run(Request.post().api(api("support-denied")), Sample.class);
        assertFalse(result.success());
        assertEquals(40001, result.code());
        assertEquals("denied", result.message());
        assertNull(result.data());
        assertFalse(result.isNetworkError());

        // JSONModel takes any HTTP 200 answer and leaves the code to its caller.
        AlResult<JSONModel> plain = run(Request.get().api(api("support-denied")), JSONModel.class);
        assertTrue(plain.success());
        assertEquals(40001, plain.code());
        assertEquals("stub", plain.data().json().optString("name"));
    }

    @Test
    public void networkErrorReachesListener() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AlResult<Sample> result = run(Request.post().api("http://127.0.0.1:" + closed + "/api/support-sample"), Sample.class);
        assertFalse(result.success());
        assertTrue(result.isNetworkError());
    }

    @Test
    public void lintRules() throws Exception {
        JSONLint lint = new JSONLint().same(0, "code").notEmpty("result");
        assertTrue(lint.on(new JSONObject("{\"code\":\"0\",\"result\":[1]}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":{}}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":\"\"}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":null}")));
        assertFalse(lint.on(new JSONObject("{\"result\":1}")));
        assertFalse(lint.on(null));
    }
}
