/*
 * Polls a remote transcript gateway on a background thread and hands final utterances to a caption
 * view, a status callback, a log and a transcript consumer. The constructor reads the gateway URL
 * and read token from a JSON file in the app's files directory and starts the worker. The worker
 * first fetches a cursor, then long-polls for events after it and advances the cursor from each
 * response. UI updates are posted to the main looper and dropped once closed; close() sets the
 * shared flag, disconnects any in-flight request and interrupts the worker.
 */
package com.norvovo.beantest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteCaptionFeed implements AutoCloseable {
    private final TextView captions;
    private final BiConsumer<String, String> log;
    private final Consumer<JSONObject> transcripts;
    private final Consumer<String> status;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Thread worker;
    /**
     * Read by the worker and by posted UI tasks, so that nothing is shown or logged after close()
     * has run.
     */
    private volatile boolean closed;
    /**
     * Holds the connection of the request in progress so that close() can disconnect it from
     * another thread and unblock a long poll.
     */
    private volatile HttpURLConnection active;

    RemoteCaptionFeed(Context context, TextView captions, BiConsumer<String, String> log) {
        this(context, captions, log, transcript -> {});
    }

    RemoteCaptionFeed(Context context, TextView captions, BiConsumer<String, String> log,
            Consumer<JSONObject> transcripts) {
        // With no status callback given, status messages are written into the caption view itself,
        // so captions must be non-null here.
        this(context, Objects.requireNonNull(captions), log, transcripts,
                text -> captions.setText(text));
    }

    RemoteCaptionFeed(Context context, TextView captions, BiConsumer<String, String> log,
            Consumer<JSONObject> transcripts, Consumer<String> status) {
        this.captions = captions;
        this.log = log;
        this.transcripts = transcripts;
        this.status = status;
        File config = new File(context.getFilesDir(), "reply-config.json");
        // The worker starts inside the constructor, so the config file is read and polling begins
        // as soon as the object exists.
        worker = new Thread(() -> run(config), "BeanRemoteCaptions");
        worker.start();
    }

    private JSONObject get(String endpoint, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        active = connection;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Redirects are not followed, so a 3xx reply also fails here, the same as any other
            // code that is not 200.
            if (connection.getResponseCode() != 200) throw new IOException("Caption feed unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The body is capped at 1,048,576 bytes: with 1,046,528 bytes held, a further
                    // 4096-byte read gives 1,050,624 and throws before that read is written.
                    if (output.size() + read > 1_048_576) throw new IOException("Feed too large");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
            // Cleared in finally so that close() never disconnects a connection that has already
            // finished.
            active = null;
        }
    }

    private void run(File config) {
        String cursor = null;
        boolean warned = false;
        try {
            JSONObject value = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            String gateway = value.getString("gateway_url");
            String token = value.getString("read_token");
            URL parsed = new URL(gateway);
            // Plain http is accepted only for a loopback gateway.
            boolean local = parsed.getProtocol().equals("http")
                    && (parsed.getHost().equals("127.0.0.1") || parsed.getHost().equals("localhost"));
            if (!parsed.getProtocol().equals("https") && !local) throw new IOException("HTTPS required");
            // Credentials, a query or a fragment in the gateway URL would corrupt the paths and
            // the query string that are appended to it below.
            if (parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null)
                throw new IOException("Invalid caption URL");
            while (!closed) {
                try {
                    if (cursor == null) {
                        JSONObject response = get(gateway + "/v1/transcripts/cursor", token);
                        cursor = response.getString("cursor");
                        log.accept("remote_caption_ready", "cloud text feed connected");
                        ui.post(() -> { if (!closed) status.accept("字幕已就绪 · 按录音豆实体键开始录音"); });
                    }
                    // If this call or event handling throws, the cursor stays unchanged and the
                    // next poll asks again from the same point, so events already handed on can
                    // come back a second time.
                    JSONObject response = get(gateway + "/v1/transcripts?cursor=" + cursor + "&source=bean_live&limit=20&wait_ms=4000", token);
                    JSONArray events = response.getJSONArray("events");
                    for (int index = 0; index < events.length(); index++) {
                        JSONObject event = events.getJSONObject(index);
                        // Events that are not final are skipped, so only completed utterances
                        // reach the view and the consumer.
                        if (!event.optBoolean("is_final")) continue;
                        String text = event.getString("text");
                        String id = event.getString("utterance_id");
                        ui.post(() -> {
                            if (!closed) {
                                captions.setText(text);
                                status.accept("已接收原话 · 说话人未确定");
                            }
                        });
                        log.accept("remote_caption", "utterance=" + id);
                        transcripts.accept(event);
                    }
                    // The cursor moves forward only after every event in the batch has been
                    // handled.
                    cursor = response.getString("next_cursor");
                    // A successful poll re-arms the one-time outage warning.
                    warned = false;
                } catch (Exception err) {
                    // An error raised by close() disconnecting the request ends the worker
                    // quietly.
                    if (closed) return;
                    if (!warned) {
                        warned = true;
                        log.accept("remote_caption_unavailable", err.getClass().getSimpleName());
                        ui.post(() -> { if (!closed) status.accept("字幕连接暂不可用，正在重连…"); });
                    }
                    // This waits one second before retrying. An interrupt from close() during the
                    // sleep escapes to the outer catch, where closed is already true.
                    Thread.sleep(1000);
                }
            }
        } catch (Exception err) {
            // Reached for an unreadable config, missing keys, a bad or non-https URL, or an
            // interrupt; these end the worker with no retry.
            if (!closed) {
                log.accept("remote_caption_config_error", err.getClass().getSimpleName());
                ui.post(() -> { if (!closed) status.accept("字幕暂不可用，请检查设备与服务连接。"); });
            }
        }
    }

    @Override
    public void close() {
        // The flag is set before the disconnect and the interrupt so that the worker sees it when
        // the resulting exception reaches its catch.
        closed = true;
        HttpURLConnection current = active;
        if (current != null) current.disconnect();
        worker.interrupt();
    }
}
