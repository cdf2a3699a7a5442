/*
 * Records each transcript event as one JSON line in transcripts.jsonl and, for final events, posts
 * it over HTTP on one background worker. accept runs under the object's lock and writes and
 * flushes before it decides whether to send. It then captures the endpoint and the body for the
 * queued task. post checks the scheme and sends the body. It passes a reply's options to the
 * replies consumer only if they pass size checks and the utterance is still the latest one accept
 * has seen. Send failures are logged, not thrown.
 */
package com.norvovo.beantest;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TranscriptSink implements AutoCloseable {
    private final BufferedWriter writer;
    // A single serial worker gives final messages a bounded backlog and ordering.
    private final ThreadPoolExecutor sender =
        new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16));
    private final Consumer<String> log; private final Consumer<JSONObject> replies;
    volatile String endpoint = "http://127.0.0.1:8765/transcripts"; volatile boolean remoteProducer, textOnly, enabled = true;
    /**
     * Set by accept for every event, final or not, and read by the worker thread to reject replies
     * that a newer event has overtaken.
     */
    volatile String latestUtterance = "";

    TranscriptSink(File dir, Consumer<String> log, Consumer<JSONObject> replies) throws Exception {
        this.log = log; this.replies = replies;
        // The file is opened in append mode, so events from earlier runs stay ahead of new ones;
        // text is written as UTF-8.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "transcripts.jsonl"), true), StandardCharsets.UTF_8));
    }

    synchronized void accept(JSONObject item) throws Exception {
        latestUtterance = item.optString("utterance_id");
        String event = item.toString(); writer.write(event + "\n"); writer.flush();
        // Every event is written and flushed before this filter, so partials and events that are
        // not sent still reach the file.
        if (remoteProducer || !enabled || !item.optBoolean("is_final")) return;
        // In textOnly mode only the text field is posted, for example {"text":"hi"}; getString
        // throws if the event has no text, after the line was already written.
        final String body = textOnly ? new JSONObject().put("text", item.getString("text")).toString() : event;
        // The endpoint is read now, so a later change to endpoint does not redirect posts that are
        // already queued.
        final String target = endpoint, id = item.optString("utterance_id"); final long queued = System.nanoTime();
        // With one thread and a queue of 16, at most 16 posts wait behind the one running; the
        // 18th pending final is rejected here.
        try { sender.execute(() -> post(target, body, id, queued)); }
        catch (RejectedExecutionException e) { log.accept("HTTP queue full; final not sent, retained in transcripts.jsonl"); }
    }

    private void post(String target, String body, String id, long queued) {
        HttpURLConnection c = null;
        try {
            // Age is measured from enqueue time, so a post that waited more than 10 s behind slow
            // requests is dropped before any network work.
            if (System.nanoTime() - queued > TimeUnit.SECONDS.toNanos(10)) { log.accept("HTTP expired " + id); return; }
            URL url = new URL(target);
            if (!url.getProtocol().equals("https") && !(url.getProtocol().equals("http") &&
                    (url.getHost().equals("127.0.0.1") || url.getHost().equals("localhost"))))
                throw new IOException("Use HTTPS except for localhost test receiver");
            c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx status is only logged and its body is never
            // read.
            c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setConnectTimeout(2500); c.setReadTimeout(3000);
            c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The utterance id is sent as the Idempotency-Key header.
            c.setRequestProperty("Idempotency-Key", id); byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length sends a Content-Length header and streams the bytes without buffering
            // the whole request.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            int code = c.getResponseCode();
            log.accept("HTTP status=" + code + " utterance=" + id + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queued));
            if (code >= 200 && code < 300) try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check runs before each write, so exactly 65536 bytes are allowed; after
                    // sixteen full 4096-byte reads, any further byte throws.
                    if (b.size() + n > 65536) throw new IOException("Reply too large");
                    b.write(buffer, 0, n);
                }
                if (b.size() > 0) {
                    JSONObject reply = new JSONObject(b.toString("UTF-8"));
                    JSONArray options = reply.optJSONArray("options");
                    if (options != null && options.length() > 0) {
                        // The staleness check happens after the body is read, so an event that
                        // arrives during the request, even a partial one, makes this reply stale.
                        if (!id.equals(latestUtterance)) { log.accept("HTTP stale reply discarded " + id); return; }
                        if (options.length() > 6) throw new IOException("Too many options");
                        // Each option must be a JSON string of at most 200 characters; a number or
                        // null makes the whole reply invalid.
                        for (int i = 0; i < options.length(); i++) if (!(options.get(i) instanceof String) || options.getString(i).length() > 200) throw new IOException("Invalid reply option");
                        // The utterance id is added so the consumer can match the reply to its
                        // transcript.
                        reply.put("utterance_id", id); replies.accept(reply);
                    }
                }
            }
        } catch (Exception e) { log.accept("HTTP failed " + e.getClass().getSimpleName() + ": " + e.getMessage() + "; final retained locally"); }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * shutdown lets tasks that are already queued still run; they use only the connection and the
     * consumers, not the closed writer.
     */
    @Override public synchronized void close() throws Exception { sender.shutdown(); writer.close(); }
}
