package com.mivaria.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One HTTP call to the server: Request.post().api(url).body(map).execute(Model.class, listener)
 * runs in the background and hands the result to the listener on the main thread; commit() sends
 * it and ignores the answer.
 */
public class Request {

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "operate-request");
        thread.setDaemon(true);
        return thread;
    });

    final Method method;
    String url;
    final Map<String, Object> body = new LinkedHashMap<>();
    final Map<String, Object> params = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();

    private Request(Method method) {
        this.method = method;
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    public Request api(String url) {
        this.url = url;
        return this;
    }

    /**
     * Form fields sent as the POST body.
     */
    public Request body(Map<String, ?> body) {
        this.body.putAll(body);
        return this;
    }

    /**
     * Fields sent in the URL's query.
     */
    public Request params(Map<String, ?> params) {
        this.params.putAll(params);
        return this;
    }

    public Request header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public <T extends ResponseModel> void execute(final Class<T> type, final AlListener<T> listener) {
        EXECUTOR.execute(() -> {
            final AlResult<T> result = fetch(type);
            onMain(() -> listener.onFinished(result));
        });
    }

    /**
     * Fire and forget: the answer is only logged.
     */
    public void commit() {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = method.openConnection(this);
                AlLog.v("[NET] %s %s -> %d", method, url, connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                AlLog.e(e, "[NET] %s %s failed: %s", method, url, e.getMessage());
            }
        });
    }

    /**
     * A request with no answer fails with NETWORK_ERROR. Otherwise the code is the body's "code"
     * (the HTTP status when it has none) and the model's isSuccess decides; only a successful
     * answer is parsed and carried as data.
     */
    private <T extends ResponseModel> AlResult<T> fetch(Class<T> type) {
        int status;
        String text;
        try {
            HttpURLConnection connection = method.openConnection(this);
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            text = in == null ? "" : read(in);
            connection.disconnect();
        } catch (IOException e) {
            AlLog.e(e, "[NET] %s %s failed: %s", method, url, e.getMessage());
            return new AlResult<>(AlResult.NETWORK_ERROR, false, String.valueOf(e.getMessage()));
        }
        AlLog.v("[NET] %s %s -> %d %s", method, url, status, text);
        try {
            JSONObject json = new JSONObject(text);
            int code = json.optInt("code", status);
            String message = json.optString("message");
            T model = type.getDeclaredConstructor().newInstance();
            if (!model.isSuccess(status, json)) {
                return new AlResult<>(code, false, message);
            }
            JSONObject data = json.optJSONObject("result");
            model.parse(data == null ? new JSONObject() : data);
            return new AlResult<>(code, true, message, model);
        } catch (Exception e) {
            // Not JSON, or the model could not be made or parsed.
            AlLog.e(e, "[NET] %s %s bad answer: %s", method, url, e.getMessage());
            return new AlResult<>(status, false, String.valueOf(e.getMessage()));
        }
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try (InputStream input = in) {
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static String encode(Map<String, ?> fields) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            // A field without a value is left out rather than sent as "null".
            if (field.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        return builder.toString();
    }
}
