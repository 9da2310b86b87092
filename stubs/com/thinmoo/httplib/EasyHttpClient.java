// Stand-in for the com.thinmoo.httplib HTTP client, which cannot be had here: a small working replacement.
package com.thinmoo.httplib;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Minimal HttpURLConnection client: form/query params in, Gson-parsed JSON out. */
public class EasyHttpClient {

    /** One request: built up with setters, run on a background thread by request(). */
    public static class RequestBuilder<T> {
        private final String url;
        private final Type type;
        private final IHttpListener<T> listener;
        private Map<String, Object> params;
        private String method = "GET";
        private int timeOut = 10000;

        public RequestBuilder(String url, Type type, IHttpListener<T> listener) {
            this.url = url;
            this.type = type;
            this.listener = listener;
        }

        public RequestBuilder<T> setParams(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public RequestBuilder<T> setRequestMethod(String method) {
            this.method = method;
            return this;
        }

        public RequestBuilder<T> setTimeOut(int millis) {
            this.timeOut = millis;
            return this;
        }

        public void request() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            }, "EasyHttpClient").start();
        }

        @SuppressWarnings("unchecked")
        private void execute() {
            HttpURLConnection conn = null;
            try {
                boolean post = "POST".equalsIgnoreCase(method);
                String query = encode(params);
                String target = url;
                if (!post && !query.isEmpty()) {
                    target = url + (url.contains("?") ? "&" : "?") + query;
                }
                conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setRequestMethod(method == null ? "GET" : method.toUpperCase());
                conn.setConnectTimeout(timeOut);
                conn.setReadTimeout(timeOut);
                if (post) {
                    byte[] body = query.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                }
                int status = conn.getResponseCode();
                if (status < 200 || status > 299) {
                    fail(status, conn.getResponseMessage());
                    return;
                }
                String body = read(conn.getInputStream());
                succeed((T) new Gson().fromJson(body, type));
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers Gson's JsonParseException and any other parse error.
                fail(-1, e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private static String encode(Map<String, Object> params) throws IOException {
            StringBuilder sb = new StringBuilder();
            if (params == null) {
                return "";
            }
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            return sb.toString();
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        private void succeed(final T result) {
            if (listener == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }

        private void fail(final int code, final String message) {
            if (listener == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(code, message);
                }
            });
        }
    }
}
