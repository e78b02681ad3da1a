/*
 * Runs on AsyncTask's threads: onPreExecute tells progress the download starts, doInBackground
 * resumes from the file's current length with a GET request, save checks the HTTP status and
 * streams the body into the file, and onProgressUpdate and onPostExecute pass counts and the
 * result back to the same progress object on the main thread. Cancelling stops the copy loop
 * between chunks.
 */
package com.mivaria.operate.support.download;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads execute(url, path) into path, going on from what path already holds. Progress goes
 * out as (bytes done, bytes in all); the result code is 0 when downloaded, -1 when path already
 * held the whole file, else the HTTP status or NETWORK_ERROR. A cancelled task reports nothing.
 */
@SuppressWarnings("deprecation")
public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {

    public static final long PROGRESS_INTERVAL_MS = 200;

    private final AlProgress<Void> progress;

    public TaskDownload(AlProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    protected AlResult<Void> doInBackground(String... args) {
        File file = new File(args[1]);
        // File.length() is 0 for a missing file, so a fresh download sends no Range header; a file
        // holding 1000 bytes asks for "bytes=1000-".
        long done = file.length();
        try {
            Request request = Request.get().api(args[0]);
            if (done > 0) {
                request.header("Range", "bytes=" + done + "-");
            }
            HttpURLConnection connection = Method.GET.openConnection(request);
            try {
                return save(connection, file, done);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            AlLog.e(e, "[DL] %s failed: %s", args[0], e.getMessage());
            return new AlResult<>(AlResult.NETWORK_ERROR, false, String.valueOf(e.getMessage()));
        }
    }

    private AlResult<Void> save(HttpURLConnection connection, File file, long done) throws IOException {
        int status = connection.getResponseCode();
        // The server has nothing from that offset on, which is taken as path already holding the
        // whole file.
        if (status == 416) {
            return new AlResult<>(-1, true, "");
        } else if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
            return new AlResult<>(status, false, "HTTP " + status);
        }
        // A 200 answer is the whole file again, so it is written from the start.
        boolean append = status == HttpURLConnection.HTTP_PARTIAL;
        // Resets the count so progress matches the rewritten file.
        done = append ? done : 0;
        long length = connection.getContentLengthLong();
        // Unknown length gives total -1; 1000 bytes held plus a 206 answer of 4000 gives 5000.
        long total = length < 0 ? -1 : done + length;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[16 * 1024];
            long published = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                // The partial file is kept and closed by try-with-resources, so a later run
                // resumes from it.
                if (isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, n);
                done += n;
                // Throttles updates to one per 200 ms; published starts at 0, so the first chunk
                // is reported at once.
                if (SystemClock.uptimeMillis() - published >= PROGRESS_INTERVAL_MS) {
                    published = SystemClock.uptimeMillis();
                    publishProgress(done, total);
                }
            }
        }
        // Reports the final count, which the throttle may have skipped for the last chunks.
        publishProgress(done, total);
        return new AlResult<>(0, true, "");
    }

    @Override
    protected void onProgressUpdate(Long... steps) {
        // steps[0] is bytes done, steps[1] the total or -1.
        progress.onProgress(steps[0], steps[1]);
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        progress.onFinished(result);
    }
}
