/*
 * Reads an optional JSON configuration from the app's files directory and, only when it asks to be
 * enabled and passes every check, starts a daemon thread that long-polls the analysis endpoint.
 * Each event in a returned page goes to onEvent, and progress or failures are reported as text
 * through onStatus. The poll position is saved as a cursor in the "analysis" shared preferences,
 * so a restarted client resumes from it. close() may run on another thread: it sets the closed
 * flag, drops the open connection and interrupts the poller so a blocked read ends promptly.
 */
package com.norvovo.beantest;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnalysisClient implements AutoCloseable {
    private final Context context;
    private final String endpoint;
    private final String token;
    private final Consumer<JSONObject> onEvent;
    private final Consumer<String> onStatus;
    private final Thread thread;
    private volatile boolean closed;
    /**
     * Holds the connection the poller is using, so close() on another thread can disconnect it
     * mid-read; null between requests.
     */
    private volatile HttpURLConnection active;
    /**
     * True only if the file exists, sets enabled, and every check below passes; when false, no
     * thread is created.
     */
    final boolean enabled;

    AnalysisClient(Context context, Consumer<JSONObject> onEvent, Consumer<String> onStatus) {
        this.context = context.getApplicationContext();
        this.onEvent = onEvent;
        this.onStatus = onStatus;
        String configuredEndpoint = "";
        String configuredToken = "";
        boolean configurationEnabled = false;
        try (InputStream input = new FileInputStream(new File(context.getFilesDir(), "analysis-config.json"))) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int read;
            while ((read = input.read(data)) != -1) {
                // Checked before writing, so 8000 buffered bytes plus a 4096-byte read throws
                // rather than exceeding 8192.
                if (buffer.size() + read > 8192) throw new IllegalArgumentException("Config too large");
                buffer.write(data, 0, read);
            }
            JSONObject configuration = new JSONObject(buffer.toString("UTF-8"));
            boolean requested = configuration.optBoolean("enabled", false);
            if (requested) {
                configuredEndpoint = configuration.getString("analysis_endpoint");
                configuredToken = configuration.getString("read_token");
                URL url = new URL(configuredEndpoint);
                if (!url.getProtocol().equals("https") && !(url.getProtocol().equals("http") && (url.getHost().equals("127.0.0.1") || url.getHost().equals("localhost")))) throw new IllegalArgumentException("HTTPS required except local loopback");
                // The query must be absent because loop() appends cursor, wait_ms and limit
                // itself.
                if (!url.getPath().equals("/v1/analysis") || url.getQuery() != null || url.getUserInfo() != null || url.getRef() != null || configuredToken.length() < 24) throw new IllegalArgumentException("Invalid analysis configuration");
            }
            // Only a configuration that passed validation turns polling on.
            configurationEnabled = requested;
        } catch (FileNotFoundException ignored) {
        } catch (Exception rejected) {
            // Missing keys, a malformed URL or failed checks land here and report only the
            // exception class; endpoint and token stay empty and polling stays off. A missing file
            // is silent, leaving only the "not configured" status.
            onStatus.accept("分析配置无效：" + rejected.getClass().getSimpleName());
        }
        endpoint = configuredEndpoint;
        token = configuredToken;
        enabled = configurationEnabled;
        thread = enabled ? new Thread(this::loop, "analysis-poll") : null;
        if (enabled) {
            thread.setDaemon(true);
            thread.start();
        } else {
            onStatus.accept("危险音与情绪分析未配置");
        }
    }

    private void loop() {
        // With no saved cursor, polling starts from "latest".
        String cursor = context.getSharedPreferences("analysis", Context.MODE_PRIVATE).getString("cursor", "latest");
        while (!closed) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(endpoint + "?cursor=" + java.net.URLEncoder.encode(cursor, "UTF-8") + "&wait_ms=15000&limit=20");
                connection = (HttpURLConnection) url.openConnection();
                active = connection;
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setConnectTimeout(5000);
                // The server may hold the request for wait_ms=15000, so the 22000 ms read timeout
                // leaves a 7-second margin.
                connection.setReadTimeout(22000);
                // A redirect is not followed; its 3xx status fails the 200 check and takes the
                // retry path.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                // An expired cursor (409 or 410) is reset to "latest", skipping undelivered
                // events, then polling resumes after one second.
                if (status == 410 || status == 409) {
                    onStatus.accept("分析结果游标过期，已跳过过期结果并继续接收新结果");
                    cursor = "latest";
                    context.getSharedPreferences("analysis", Context.MODE_PRIVATE).edit().putString("cursor", cursor).apply();
                    Thread.sleep(1000);
                    continue;
                }
                if (status != 200) throw new IOException("HTTP " + status);
                JSONObject page;
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        if (buffer.size() + read > 1024 * 1024) throw new IOException("Result page too large");
                        buffer.write(chunk, 0, read);
                    }
                    page = new JSONObject(new String(buffer.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
                }
                JSONArray events = page.getJSONArray("events");
                for (int index = 0; index < events.length(); index++) {
                    JSONObject event = events.getJSONObject(index);
                    if (page.has("server_time_ms")) {
                        // For example, server_time_ms 5000 and created_at_ms 4200 give 800; a
                        // later creation time clamps to 0.
                        event.put("age_at_receive_ms", Math.max(0L, page.getLong("server_time_ms") - event.optLong("created_at_ms", 0L)));
                    }
                    onEvent.accept(event);
                    cursor = event.getString("event_id");
                    // commit() writes synchronously, so after a crash the saved cursor is the last
                    // event already passed to onEvent.
                    context.getSharedPreferences("analysis", Context.MODE_PRIVATE).edit().putString("cursor", cursor).commit();
                }
                // The page's next_cursor then replaces the per-event cursor.
                cursor = page.getString("next_cursor");
                context.getSharedPreferences("analysis", Context.MODE_PRIVATE).edit().putString("cursor", cursor).apply();
                if (events.length() == 0 && !page.optBoolean("has_more")) onStatus.accept("分析服务已连接，等待音频结果");
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception reconnect) {
                // close() disconnects the active connection, which surfaces here as an exception;
                // exiting without a status avoids a false outage message.
                if (closed) break;
                onStatus.accept("分析服务暂不可用：" + reconnect.getClass().getSimpleName() + "，稍后重试");
                // Waits three seconds before reconnecting after any other failure.
                try { Thread.sleep(3000); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
            } finally {
                if (connection != null) connection.disconnect();
                active = null;
            }
        }
    }

    @Override
    public void close() {
        // The flag is set before disconnecting so the resulting exception in loop() is recognised
        // as shutdown.
        closed = true;
        HttpURLConnection current = active;
        if (current != null) current.disconnect();
        if (thread != null) thread.interrupt();
    }
}
