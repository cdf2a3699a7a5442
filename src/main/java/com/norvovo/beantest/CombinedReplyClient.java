/*
 * Keeps a reply subscription alive while open and passes matching analysis records to speak. The
 * constructor reads analysis-config.json, checks the endpoint and derives the base URL. It also
 * starts an AnalysisClient whose records go through only if they carry this instance's epoch and
 * come from source bean_live. A task posts enabled interest to /v1/reply-interest right away and
 * then every 20 seconds, reporting each result through status. close stops the feed, queues a
 * final disabled post on the same executor and shuts it down.
 */
package com.norvovo.beantest;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class CombinedReplyClient implements AutoCloseable {
    /**
     * Random for each instance and sent with every subscription; records carrying any other
     * reply_epoch are dropped.
     */
    final String epoch = UUID.randomUUID().toString();
    private final AnalysisClient feed;
    private final ScheduledExecutorService control = Executors.newSingleThreadScheduledExecutor();
    private final Consumer<String> status;
    private final String base;
    private final String token;
    /**
     * Read from the executor thread and the feed callbacks, so writes in close are seen by them.
     */
    private volatile boolean closed;

    CombinedReplyClient(Context context, Consumer<JSONObject> speak,
                        Consumer<String> status) throws Exception {
        this.status = status;
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "analysis-config.json").toPath()),
                StandardCharsets.UTF_8));
        String endpoint = config.getString("analysis_endpoint");
        URL url = new URL(endpoint);
        boolean loopback = url.getHost().equals("127.0.0.1")
                || url.getHost().equals("localhost");
        if (!url.getProtocol().equals("https") && (!url.getProtocol().equals("http") || !loopback))
            throw new IllegalArgumentException("HTTPS required");
        if (!url.getPath().equals("/v1/analysis") || url.getQuery() != null
                || url.getUserInfo() != null || url.getRef() != null)
            throw new IllegalArgumentException("Invalid analysis origin");
        base = endpoint.substring(0, endpoint.length() - "/v1/analysis".length());
        token = config.getString("control_token");
        if (token.length() < 24) throw new IllegalArgumentException("Reply control is not configured");
        feed = new AnalysisClient(context, record -> {
            if (!closed && epoch.equals(record.optString("reply_epoch"))
                    && "bean_live".equals(record.optString("source"))) speak.accept(record);
        }, message -> {
            if (!closed && message.contains("不可用")) status.accept("联合回应连接暂不可用");
        });
        // With a delay of 0 the first post runs at once; since runs on the single thread never
        // overlap, a slow one pushes the next one back.
        control.scheduleAtFixedRate(() -> {
            if (closed) return;
            try {
                send(true);
                if (!closed) status.accept("ready");
            } catch (Exception ignored) {
                if (!closed) status.accept("联合回应暂不可用，请检查电脑服务");
            }
        }, 0, 20, TimeUnit.SECONDS);
    }

    private void send(boolean enabled) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base + "/v1/reply-interest").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(2000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = new JSONObject().put("enabled", enabled).put("epoch", epoch)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            if (connection.getResponseCode() != 200)
                throw new IOException("Reply subscription unavailable");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        // Repeated calls do nothing after the first.
        if (closed) return;
        closed = true;
        feed.close();
        // Queued on the same single thread, so the disabled post runs after any enabled post in
        // progress; shutdown still runs this queued task while the periodic one stops.
        control.execute(() -> {
            try { send(false); } catch (Exception ignored) { }
        });
        control.shutdown();
    }
}
