/*
 * Builds one image load with chained setters, then into shows the default image, fetches on
 * Request's shared background pool and posts the result back to the main thread. Each attempt
 * makes a fresh GET with the extra headers; the first decoded bitmap wins, and after all attempts
 * fail the error image, if set, replaces the default.
 */
package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads one image into a NetworkImageView:
 * NetworkImageLoader.newInstance(attempts).url(u).extraHeaders(k, v).defaultImageResId(r).into(view).
 * The default image shows while loading, the error image when every attempt failed.
 */
public class NetworkImageLoader {

    /**
     * Zero or less means no fetch at all, so the error image shows.
     */
    private final int attempts;
    /**
     * Keeps insertion order; the same name given twice keeps the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;
    private int defaultImageResId;
    private int errorImageResId;

    private NetworkImageLoader(int attempts) {
        this.attempts = attempts;
    }

    public static NetworkImageLoader newInstance(int attempts) {
        return new NetworkImageLoader(attempts);
    }

    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }

    public NetworkImageLoader extraHeaders(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public NetworkImageLoader defaultImageResId(int resId) {
        defaultImageResId = resId;
        return this;
    }

    public NetworkImageLoader errorImageResId(int resId) {
        errorImageResId = resId;
        return this;
    }

    public void into(final NetworkImageView view) {
        if (defaultImageResId != 0) {
            view.setImageResource(defaultImageResId);
        }
        // A null or empty URL skips the network and shows the error image at once.
        if (TextUtils.isEmpty(url)) {
            show(view, null);
            return;
        }
        Request.EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            // Stops at the first bitmap: with 3 attempts, fail, fail, success makes three fetches.
            for (int i = 0; i < attempts && bitmap == null; i++) {
                bitmap = fetch();
            }
            final Bitmap loaded = bitmap;
            // The view is only touched on the main thread.
            Request.onMain(() -> show(view, loaded));
        });
    }

    private void show(NetworkImageView view, Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (errorImageResId != 0) {
            view.setImageResource(errorImageResId);
        }
    }

    private Bitmap fetch() {
        Request request = Request.get().api(url);
        request.headers.putAll(headers);
        try {
            HttpURLConnection connection = Method.GET.openConnection(request);
            try (InputStream in = connection.getInputStream()) {
                // Data that is not an image decodes to null and counts as a failed attempt; HTTP
                // error statuses make getInputStream throw instead.
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            AlLog.e(e, "[IMG] %s failed: %s", url, e.getMessage());
            return null;
        }
    }
}
