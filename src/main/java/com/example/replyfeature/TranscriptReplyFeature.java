package com.example.replyfeature;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Only final transcripts from the bean_live source are eligible for replies. */
public final class TranscriptReplyFeature {
    private static final int MAX_RECENT_IDS = 256;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService feedWorker = Executors.newSingleThreadExecutor();
    private final ThreadPoolExecutor modelWorkers = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong newestSequence = new AtomicLong(0);

    private final String baseUrl;
    private final String readToken;
    private final ReplyGenerator generator;
    private final Listener listener;
    private final SharedPreferences preferences;
    private final String cursorKey;
    private final String recentKey;
    private final LinkedHashSet<String> recentIds = new LinkedHashSet<>();
    private volatile HttpURLConnection activeFeedRequest;
    private String lastFeedError;
    private volatile boolean startAtLatest;

    public void startFromNow() {
        startAtLatest = true;
        start();
    }

    public TranscriptReplyFeature(
            Context context,
            String gatewayBaseUrl,
            String readToken,
            String apiKey,
            String replyModel,
            String reasoningEffort,
            Listener listener) {
        if (context == null || listener == null) {
            throw new IllegalArgumentException("Context and listener are required");
        }
        if (gatewayBaseUrl == null || gatewayBaseUrl.trim().isEmpty() || readToken == null || readToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Gateway URL and READ_TOKEN are required");
        }
        String normalized = gatewayBaseUrl.trim().replaceAll("/+$", "");
        try {
            URL parsed = new URL(normalized);
            if (!("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    || parsed.getHost().isEmpty() || parsed.getUserInfo() != null
                    || (parsed.getPath() != null && !parsed.getPath().isEmpty())
                    || parsed.getQuery() != null || parsed.getRef() != null) {
                throw new IllegalArgumentException("Gateway URL must be an HTTP(S) origin, without a path");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid gateway URL", e);
        }
        this.baseUrl = normalized;
        this.readToken = readToken.trim();
        this.generator = new ReplyGenerator(apiKey, replyModel, reasoningEffort);
        this.listener = listener;
        Context application = context.getApplicationContext();
        this.preferences = application.getSharedPreferences("transcript_reply_feature_v1", Context.MODE_PRIVATE);
        this.cursorKey = "cursor:" + baseUrl;
        this.recentKey = "recent:" + baseUrl;
        restoreRecent();
    }

    public TranscriptReplyFeature(
            Context context, String gatewayBaseUrl, String readToken,
            String apiKey, Listener listener) {
        this(context, gatewayBaseUrl, readToken, apiKey, "deepseek-flash", listener);
    }

    public TranscriptReplyFeature(
            Context context, String gatewayBaseUrl, String readToken,
            String apiKey, String replyModel, Listener listener) {
        this(context, gatewayBaseUrl, readToken, apiKey, replyModel, "", listener);
    }

    public void start() {
        if (closed.get() || !started.compareAndSet(false, true)) return;
        running.set(true);
        try {
            feedWorker.execute(new Runnable() {
                @Override
                public void run() { pollLoop(); }
            });
        } catch (RejectedExecutionException e) {
            running.set(false);
        }
    }

    public void stop() {
        closed.set(true);
        running.set(false);
        newestSequence.incrementAndGet();
        HttpURLConnection request = activeFeedRequest;
        if (request != null) request.disconnect();
        feedWorker.shutdownNow();
        generator.close();
        modelWorkers.shutdownNow();
    }

    private void pollLoop() {
        String cursor = startAtLatest ? null : preferences.getString(cursorKey, null);
        boolean ready = false;
        while (running.get()) {
            try {
                if (cursor == null) {
                    JSONObject latest = getJson("/v1/transcripts/cursor");
                    cursor = latest.getString("cursor");
                    saveState(cursor);
                }
                if (!ready) {
                    ready = true;
                    mainHandler.post(() -> {
                        if (running.get()) listener.onReady();
                    });
                }

                String url = "/v1/transcripts?cursor=" + URLEncoder.encode(cursor, "UTF-8")
                        + "&wait_ms=15000&limit=20";
                JSONObject page = getJson(url);
                JSONArray events = page.getJSONArray("events");
                for (int i = 0; i < events.length() && running.get(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (!"transcript.final".equals(event.optString("type"))
                            || !event.optBoolean("is_final")
                            || !"bean_live".equals(event.optString("source"))) continue;
                    String sessionId = event.getString("session_id");
                    String utteranceId = event.getString("utterance_id");
                    String text = event.getString("text").trim();
                    String replayKey = internalReplayKey(sessionId, utteranceId);
                    if (text.isEmpty() || recentIds.contains(replayKey)) continue;
                    scheduleGeneration(sessionId, utteranceId, text);
                    remember(replayKey);
                }
                cursor = page.getString("next_cursor");
                saveState(cursor);
                lastFeedError = null;
            } catch (GatewayHttpException statusError) {
                final String statusMessage = "文字接口返回 HTTP " + statusError.status;
                if (statusError.status == 401 || statusError.status == 403
                        || statusError.status == 400 || statusError.status == 409) {
                    running.set(false);
                    mainHandler.post(() -> {
                        if (!closed.get()) listener.onError(statusMessage);
                    });
                    break;
                }
                postFeedError(statusMessage);
                retryDelay();
            } catch (Exception e) {
                if (running.get()) {
                    postFeedError("读取文字接口失败：" + e.getClass().getSimpleName());
                    retryDelay();
                }
            }
        }
    }

    private static String internalReplayKey(String sessionId, String utteranceId) {
        return sessionId + '\u0000' + utteranceId;
    }

    private void scheduleGeneration(final String sessionId, final String utteranceId, final String text) {
        final long sequence = newestSequence.incrementAndGet();
        mainHandler.post(() -> {
            if (running.get() && sequence == newestSequence.get()) {
                listener.onInput(sessionId, utteranceId, text);
            }
        });
        Runnable task = new Runnable() {
            @Override public void run() {
                if (!running.get() || sequence != newestSequence.get()) return;
                try {
                    final JSONObject result = generator.generate(text);
                    if (!running.get() || sequence != newestSequence.get()) return;
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (running.get() && sequence == newestSequence.get()) {
                                listener.onOptions(sessionId, utteranceId, text, result);
                            }
                        }
                    });
                } catch (ReplyGenerator.ModelHttpException modelError) {
                    if (running.get() && sequence == newestSequence.get()) {
                        String message = modelError.statusCode == 401
                                ? "回应服务授权已失效，请重新激活云端服务"
                                : modelError.statusCode == 402
                                ? "回应服务暂不可用，请联系服务提供方"
                                : "回应服务暂不可用，请稍后重试（HTTP " + modelError.statusCode + "）";
                        postError(message);
                    }
                } catch (Exception modelError) {
                    if (running.get() && sequence == newestSequence.get()) {
                        String suffix = modelError instanceof IOException
                                ? "（请检查模型接口及网络）"
                                : "（模型返回格式不正确）";
                        postError("生成候选回答失败："
                                + modelError.getClass().getSimpleName() + suffix);
                    }
                }
            }
        };
        try {
            modelWorkers.execute(task);
        } catch (RejectedExecutionException e) {
            // Keep at most one queued generation; the newest final transcript supersedes the oldest.
            modelWorkers.getQueue().clear();
            modelWorkers.execute(task);
        }
    }

    private JSONObject getJson(String pathAndQuery) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + pathAndQuery).openConnection();
        activeFeedRequest = connection;
        try {
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Authorization", "Bearer " + readToken);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new GatewayHttpException(status);
            }
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    if (buffer.size() + read > 1_048_576) {
                        throw new IOException("Gateway response is too large");
                    }
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            activeFeedRequest = null;
            connection.disconnect();
        }
    }

    private void restoreRecent() {
        String encoded = preferences.getString(recentKey, "[]");
        try {
            JSONArray array = new JSONArray(encoded);
            for (int i = Math.max(0, array.length() - MAX_RECENT_IDS); i < array.length(); i++) {
                recentIds.add(array.getString(i));
            }
        } catch (JSONException e) {
            recentIds.clear();
        }
    }

    private void remember(String utteranceId) {
        recentIds.add(utteranceId);
        while (recentIds.size() > MAX_RECENT_IDS) {
            String oldest = recentIds.iterator().next();
            recentIds.remove(oldest);
        }
    }

    private void saveState(String cursor) throws IOException {
        JSONArray array = new JSONArray();
        for (String recentId : recentIds) array.put(recentId);
        boolean saved = preferences.edit()
                .putString(cursorKey, cursor)
                .putString(recentKey, array.toString())
                .commit();
        if (!saved) throw new IOException("Could not save transcript cursor");
    }

    private void retryDelay() {
        try {
            Thread.sleep(1_500);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class GatewayHttpException extends IOException {
        final int status;

        GatewayHttpException(int status) {
            super("Gateway HTTP " + status);
            this.status = status;
        }
    }

    private void postFeedError(String message) {
        // Report each distinct feed error only once until the feed recovers.
        if (message.equals(lastFeedError)) return;
        lastFeedError = message;
        postError(message);
    }

    private void postError(final String message) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (running.get()) listener.onError(message);
            }
        });
    }

    public interface Listener {
        /** Called for each eligible utterance when its reply generation is scheduled. */
        default void onInput(String sessionId, String utteranceId, String text) {}
        default void onReady() {}
        void onOptions(String sessionId, String utteranceId, String sourceText, JSONObject options);
        void onError(String message);
    }
}
