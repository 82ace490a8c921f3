/*
 * Stand-in for the maker's HTTP library: posts an entity off the UI thread and reports success
 * (2xx) or failure to the handler on the UI thread.
 */
package com.gency.commons.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class GencyAsyncHttpClient {

    public void post(Context context, final String url, final HttpEntity entity, final String contentType,
                     final GencyAsyncHttpResponseHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = conn.getOutputStream()) {
                        entity.writeTo(out);
                    }
                    final int status = conn.getResponseCode();
                    final Header[] headers = headers(conn);
                    final byte[] body = read(status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (status / 100 == 2) {
                                handler.onSuccess(status, headers, body);
                            } else {
                                handler.onFailure(status, headers, body, null);
                            }
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(0, null, null, e);
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    private static Header[] headers(HttpURLConnection conn) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[0]);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buf = new byte[4096];
                for (int n; (n = stream.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
        }
        return body.toByteArray();
    }
}
