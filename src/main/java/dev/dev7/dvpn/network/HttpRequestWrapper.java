package dev.dev7.dvpn.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run on a background pool; answers and images are handed back on the UI thread.
 */
public final class HttpRequestWrapper {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Posts the map form-encoded. An answer with an HTTP error status reaches onFailed with its
     * body. The map is encoded before this returns, so the caller may change it afterwards.
     */
    public static void POSTRequest(Activity activity, String url, Map<String, String> params, HTTPRequestListener httpRequestListener) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    activity.runOnUiThread(() -> {
                        if (code < 400)
                            httpRequestListener.onSuccess(response);
                        else
                            httpRequestListener.onFailed("HTTP " + code + ": " + response);
                    });
                }
            } catch (Exception e) {
                activity.runOnUiThread(() -> httpRequestListener.onFailed(e.toString()));
            }
        });
    }

    /**
     * The view keeps what it shows until the image arrives; a failed load is only logged.
     */
    public static void LoadImageFromURL(Activity activity, String url, ImageView imageView) {
        EXECUTOR.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null)
                    activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                Log.e("LoadImageFromURL", url + ": " + e);
            }
        });
    }
}
