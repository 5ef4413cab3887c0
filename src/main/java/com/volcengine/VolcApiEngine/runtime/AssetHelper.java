/*
 * Reads the "uri" string from an image source object and loads a bitmap from that uri on a new
 * background thread. The source may be an org.json or a fastjson JSONObject; the org.json cast is
 * tried first. A resolved uri yields an unstarted BitmapTask, and the caller attaches a callback
 * and calls start, or calls start and then blocks in await. A uri starting with "http" is fetched
 * over HttpURLConnection. One starting with "file" has its scheme stripped, and anything else is
 * opened as a plain file path. The callback runs on the worker thread, not the caller's.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AssetHelper {
    public interface Callback {
        void onResult(Exception err, Bitmap result);
    }

    public static class BitmapTask {
        private final String uri;
        private Callback cb;
        private Bitmap bitmap;
        private Exception error;
        private boolean done;

        BitmapTask(String uri) {
            this.uri = uri;
        }

        synchronized void setCallback(Callback cb) {
            // If loading already finished, the callback fires at once on the calling thread;
            // otherwise it is stored for the worker thread to call.
            if (done) {
                cb.onResult(error, bitmap);
            } else {
                this.cb = cb;
            }
        }

        private synchronized void finish(Exception e, Bitmap result) {
            error = e;
            bitmap = result;
            done = true;
            notifyAll();
            if (cb != null) {
                cb.onResult(e, result);
            }
        }

        /**
         * Blocks until loading finishes, for callers with no task queue to wait in; a load error
         * is thrown.
         */
        synchronized Bitmap await() throws Exception {
            while (!done) {
                wait();
            }
            if (error != null) {
                throw error;
            }
            return bitmap;
        }

        void start() {
            new Thread(() -> {
                try {
                    Bitmap result = null;
                    // The prefix test also matches "https" uris, since both start with "http".
                    if (uri.startsWith("http")) {
                        URL url = new URL(uri);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        try (InputStream input = connection.getInputStream()) {
                            // BitmapFactory.decodeStream returns null for data it cannot decode,
                            // so a successful fetch can still reach the callback with a null
                            // bitmap and no error.
                            result = BitmapFactory.decodeStream(input);
                        } finally {
                            connection.disconnect();
                        }
                    } else if (uri.startsWith("file")) {
                        // Strip the "file://" prefix
                        String filePath = uri.substring(7);
                        try (FileInputStream inputStream = new FileInputStream(filePath)) {
                            result = BitmapFactory.decodeStream(inputStream);
                        }
                    } else {
                        try (FileInputStream inputStream = new FileInputStream(uri)) {
                            result = BitmapFactory.decodeStream(inputStream);
                        }
                    }
                    finish(null, result);
                } catch (Exception e) {
                    // Network, file and URL errors reach the callback as the error argument with a
                    // null bitmap.
                    finish(e, null);
                }
            }).start();
        }
    }

    /**
     * Returns null when no uri can be read; otherwise the returned task has not started loading.
     */
    public static BitmapTask tryResolveReactImageResource(Object val) {
        String uri = tryResolveReactImageResourceUri(val);

        if (uri != null) {
            return new BitmapTask(uri);
        }
        return null;
    }

    /**
     * A failed cast or a missing key on the org.json path falls through to the fastjson attempt;
     * null is returned only when that also throws.
     */
    public static String tryResolveReactImageResourceUri(Object val) {
        try {
            JSONObject im = (JSONObject) val;
            return im.getString("uri");
        } catch (Exception err) {
            VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", err.getMessage());
            try {
                com.alibaba.fastjson.JSONObject im = (com.alibaba.fastjson.JSONObject) val;
                return im.getString("uri");
            } catch (Exception e) {
                VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", e.getMessage());
                return null;
            }
        }
    }
}
