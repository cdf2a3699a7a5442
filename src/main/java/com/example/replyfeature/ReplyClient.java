/*
 * Runs reply generation on worker threads and hands each result or error back on the main looper.
 * Every generate call takes a new sequence number from latest. Only the newest call, on a client
 * not yet closed, reaches its callback, so earlier requests are silently superseded. close
 * invalidates outstanding sequences, closes the generator and stops the workers.
 */
package com.example.replyfeature;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplyClient implements AutoCloseable {
    public interface Callback {
        void onSuccess(JSONObject result);
        void onError(String message, int statusCode);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ReplyGenerator generator;
    // At most one request waits in the queue; an older pending one is dropped in favour of the newest.
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Sequence of the newest request, checked by each task before its work and again before
     * delivery; a task dropped from the full queue is always older, so it would be stale anyway.
     */
    private final AtomicLong latest = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();

    public ReplyClient(String apiKey, String model) {
        generator = new ReplyGenerator(apiKey, model);
    }

    public ReplyClient(String apiKey) {
        this(apiKey, "deepseek-flash");
    }

    public void generate(final String text, final Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback is required");
        }
        if (closed.get()) {
            throw new IllegalStateException("ReplyClient is closed");
        }
        // Example: three quick calls get 1, 2 and 3; the tasks for 1 and 2 then fail isLatest and
        // never call back.
        final long sequence = latest.incrementAndGet();
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Skips the generator call when a newer request arrived or the client closed
                    // while this task waited.
                    if (!isLatest(sequence)) return;
                    try {
                        final JSONObject result = generator.generate(text);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because a newer request or
                                // close may have come during the generator call.
                                if (isLatest(sequence)) callback.onSuccess(result);
                            }
                        });
                    } catch (ReplyGenerator.ModelHttpException error) {
                        String message;
                        // Statuses 401, 402, 403 and 429 get their own messages; any other status
                        // falls into a generic message that still carries the code.
                        switch (error.statusCode) {
                            case 401: message = "DeepSeek 拒绝 API Key（HTTP 401）"; break;
                            case 402: message = "DeepSeek 账户余额不足（HTTP 402）"; break;
                            case 403: message = "DeepSeek API 访问权限不足（HTTP 403）"; break;
                            case 429: message = "模型请求过于频繁，请稍后重试（HTTP 429）"; break;
                            default: message = "DeepSeek API 请求失败（HTTP " + error.statusCode + "）";
                        }
                        deliverError(sequence, callback, message, error.statusCode);
                    } catch (IllegalArgumentException error) {
                        // Failures that are not tied to an HTTP status report code 0.
                        deliverError(sequence, callback, "请输入非空文字，长度不超过16000字符", 0);
                    } catch (JSONException error) {
                        deliverError(sequence, callback, "模型未返回四个符合格式的回答选项", 0);
                    } catch (IOException error) {
                        deliverError(sequence, callback, "模型连接失败，请检查网络后重试", 0);
                    }
                }
            });
        } catch (RejectedExecutionException error) {
            // After close no error is posted, since the caller has shut the client down.
            if (!closed.get()) deliverError(sequence, callback, "请求队列暂不可用", 0);
        }
    }

    // Only the most recent request of an open client may report back.
    private boolean isLatest(long sequence) {
        return !closed.get() && latest.get() == sequence;
    }

    private void deliverError(final long sequence, final Callback callback, final String message, final int code) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isLatest(sequence)) callback.onError(message, code);
            }
        });
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // Moves latest past every issued sequence, so callbacks already posted to the main
            // thread are dropped.
            latest.incrementAndGet();
            generator.close();
            // Interrupts running tasks and drops the queued one; their callbacks stay silent
            // because the sequence check already fails.
            worker.shutdownNow();
        }
    }
}
