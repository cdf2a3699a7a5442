/*
 * Reads the backend config once at construction and, if it is enabled, buffers PCM passed to pcm
 * into 0.2-second chunks. Each chunk is wrapped in a JSON message with session metadata, a
 * sequence number and a sample offset, and is posted from one background thread. Calls go begin,
 * then pcm repeatedly, then end, which sends the remainder flagged as the end; the synchronized
 * methods guard the shared buffer and counters. A queue rejection or unsupported format sets
 * failed until the next begin, while a delivery failure on the sender thread records its session
 * so that session's later queued chunks are dropped.
 */
package com.norvovo.beantest;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/** 在后台线程上传 PCM 音频分块。 */
final class AudioSink implements AutoCloseable {
    /**
     * One worker keeps posts in submission order; once 16 are waiting, or after shutdown, execute
     * throws and submit marks the stream failed.
     */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16));
    /**
     * Holds bytes that do not yet fill a whole chunk between pcm calls.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final Consumer<String> log;
    private String endpoint = "";
    private String token = "";
    /**
     * Fixed at construction; when false every other method returns immediately.
     */
    final boolean enabled;
    private String session = "";
    private String source = "";
    private String device = "";
    private int rate;
    private int channels;
    private long startSample;
    private long sequence;
    private long capturedAt;
    private volatile boolean closed;
    private volatile boolean failed;
    private volatile String failedSession = "";

    AudioSink(Context context, Consumer<String> log) {
        this.log = log;
        boolean configured = false;
        // A config copy in the app's files directory takes precedence over the bundled asset.
        try (InputStream input = context.getFilesDir().toPath()
                .resolve("backend-config.json").toFile().exists() ?
                new FileInputStream(new File(context.getFilesDir(), "backend-config.json")) :
                context.getAssets().open("backend-config.json");
             ByteArrayOutputStream text = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Reading stops with an error once the config would pass 8192 bytes.
                if (text.size() + count > 8192) throw new IOException("Config too large");
                text.write(buffer, 0, count);
            }
            JSONObject config = new JSONObject(text.toString("UTF-8"));
            configured = config.optBoolean("enabled", false);
            if (configured) {
                endpoint = config.getString("audio_endpoint");
                token = config.getString("write_token");
                URL url = new URL(endpoint);
                if (!url.getProtocol().equals("https") &&
                        !(url.getProtocol().equals("http") &&
                                (url.getHost().equals("127.0.0.1") || url.getHost().equals("localhost")))) {
                    throw new IOException("HTTPS required except loopback");
                }
                // The endpoint must be exactly the chunk path with no query or user info, and the
                // token needs at least 24 characters.
                if (!url.getPath().equals("/v1/audio/chunks") || url.getQuery() != null ||
                        url.getUserInfo() != null || token.length() < 24) {
                    throw new IOException("Invalid backend configuration");
                }
            }
        } catch (FileNotFoundException ignored) {
            // 缺少配置文件时以本地 Vosk 模式运行。
            configured = false;
        } catch (Exception e) {
            // Any other read, parse or validation error leaves upload disabled and logs only the
            // exception class.
            configured = false;
            log.accept("Audio backend config unavailable: " + e.getClass().getSimpleName());
        }
        enabled = configured;
        log.accept(enabled ? "Audio backend enabled; remote final producer; local recognition disabled"
                : "Local Vosk mode; audio upload disabled");
    }

    synchronized void begin(String newSession, String newSource, String newDevice,
                            int sampleRate, int channelCount) {
        if (!enabled || closed) return;
        session = newSession;
        source = newSource;
        device = newDevice;
        rate = sampleRate;
        channels = channelCount;
        startSample = 0;
        sequence = 0;
        failed = false;
        pending.reset();
        // Unsupported formats set failed, which blocks pcm and end until a later begin with a
        // valid format.
        if ((rate != 16_000 && rate != 48_000) || (channels != 1 && channels != 2)) {
            failed = true;
            log.accept("Audio backend requires 16/48 kHz PCM, 1 or 2 channels");
        }
    }

    synchronized void pcm(byte[] data, long eventMs) {
        if (!enabled || closed || failed || session.isEmpty()) return;
        capturedAt = eventMs;
        pending.write(data, 0, data.length);
        // E.g. 16000 Hz mono gives 16000*1*2/5 = 6400 bytes; 48000 Hz stereo gives 38400.
        int chunkBytes = rate * channels * 2 / 5; // 每块 0.2 秒音频
        int offset = 0;
        byte[] all = pending.toByteArray();
        pending.reset();
        // E.g. 10000 buffered bytes at 6400 per chunk send one chunk and keep 3600 for the next
        // call.
        while (all.length - offset >= chunkBytes) {
            submit(Arrays.copyOfRange(all, offset, offset + chunkBytes), false);
            offset += chunkBytes;
        }
        pending.write(all, offset, all.length - offset);
    }

    synchronized void end() {
        if (!enabled || closed || failed || session.isEmpty()) return;
        submit(pending.toByteArray(), true); // 无剩余数据时发送空的结束 chunk
        pending.reset();
        // Clearing the session makes further pcm and end calls no-ops until the next begin.
        session = "";
    }

    private void submit(byte[] data, boolean end) {
        if (failed) return;
        try {
            JSONObject body = new JSONObject();
            body.put("schema_version", "1.0");
            body.put("session_id", session);
            body.put("source", source);
            body.put("device_sn", device);
            body.put("encoding", "pcm_s16le");
            body.put("channels", channels);
            body.put("sample_rate", rate);
            body.put("sequence", sequence++);
            body.put("start_sample", startSample);
            // Counts frames of 16-bit samples, e.g. 6400 mono bytes advance the offset by 3200.
            startSample += data.length / (channels * 2);
            body.put("captured_at_ms", capturedAt);
            body.put("end", end);
            body.put("audio_base64", Base64.encodeToString(data, Base64.NO_WRAP));
            // Values are captured now because session and counters may change before the sender
            // runs the post.
            String sentSession = session;
            String sentBody = body.toString();
            long sentAt = System.nanoTime();
            sender.execute(() -> post(sentSession, sentBody, sentAt));
        } catch (Exception e) {
            failed = true;
            log.accept("Audio upload stopped: queue/config failure; restart recording");
        }
    }

    private void post(String messageSession, String body, long createdAt) {
        if (messageSession.equals(failedSession)) return; // 该会话已失败终止，丢弃后续音频。
        byte[] raw = body.getBytes(StandardCharsets.UTF_8);
        // Up to three attempts; success returns, while every exit from the loop marks the session
        // failed.
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection connection = null;
            try {
                // Messages older than 8 seconds since submit throw here, so they use up the
                // remaining attempts without sending.
                if (System.nanoTime() - createdAt > TimeUnit.SECONDS.toNanos(8)) throw new IOException("Expired audio");
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                // Redirects are not followed; a 3xx status falls into the non-retried branch.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(2000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setFixedLengthStreamingMode(raw.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(raw); }
                int status = connection.getResponseCode();
                if (status == 200 || status == 202) return;
                // 429, 503 and other 5xx statuses are retried; e.g. 404 or 401 stops at once.
                if (status != 503 && status != 429 && status < 500) break; // 其余客户端错误不重试
            } catch (Exception ignored) {
                // 网络异常后稍等再重试。
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Waits 100, 200 and then 300 ms after the first, second and third failed attempts.
            try { Thread.sleep(100L * (attempt + 1)); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Every unsuccessful exit ends here, including interruption.
        failedSession = messageSession;
        log.accept("Audio stream delivery failed; stream stopped, restart recording after checking backend");
    }

    @Override
    public synchronized void close() {
        // end runs before closed is set because it returns early once closed. shutdown then
        // lets the sender deliver queued chunks, including the end chunk, before it stops.
        end();
        closed = true;
        sender.shutdown();
    }
}
