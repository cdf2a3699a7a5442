/*
 * Builds two switch-controlled sections, one for danger alerts and one for emotion estimates, plus
 * a connection status line inside the given parent layout, and routes JSON analysis events into
 * them. refresh keeps at most one AnalysisClient alive: it opens one only while the panel is open,
 * in the foreground and has at least one switch on, and closes it in every other case. Client
 * callbacks are posted to the main thread and dropped unless their captured generation still
 * matches. accept skips stale or foreign events, throttles repeated danger categories, fires
 * haptics and the observer, and rewrites the result text.
 */
package com.norvovo.beantest;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

/** 主流程内的分析通道：危险声音震动与情绪判断共用。 */
final class AnalysisPanel implements AutoCloseable {
    private final Activity activity;
    private final BiConsumer<String, String> log;
    /**
     * Client callbacks are re-posted through this main-looper handler, so accept and every view
     * update run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final PhoneHaptics haptics;
    final LinearLayout dangerSection;
    final LinearLayout emotionSection;
    private final Switch danger;
    private final TextView dangerResult;
    private final Switch emotion;
    private final TextView emotionResult;
    final TextView connection;
    /**
     * Starts as a no-op; it receives danger events that pass the throttle and emotion estimate or
     * unavailable events while emotion is on.
     */
    Consumer<JSONObject> observer = ignored -> { };
    /**
     * Maps each danger category to the elapsedRealtime of its last shown alert, for the 4-second
     * per-category throttle.
     */
    private final Map<String, Long> lastAlert = new HashMap<>();
    /**
     * Utterance time of the newest emotion shown; older estimates are not displayed.
     */
    private long latestEmotionTime;
    private AnalysisClient client;
    /**
     * Bumped whenever a client is opened or dropped, so callbacks captured with an older value are
     * ignored.
     */
    private int generation;
    private boolean closed;
    private boolean foreground = true;

    AnalysisPanel(Activity activity, LinearLayout parent,
                  BiConsumer<String, String> log) {
        this.activity = activity;
        this.log = log;
        haptics = new PhoneHaptics(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(18), 0, dp(16));
        parent.addView(root);

        dangerSection = new LinearLayout(activity);
        dangerSection.setOrientation(LinearLayout.VERTICAL);
        root.addView(dangerSection);
        danger = toggle("危险音提醒", "危险音提醒开关");
        dangerSection.addView(danger);
        dangerSection.addView(text("喇叭、警笛、呼救喊声，以及“小心、让开”等警示出现时，提醒并请求手机震动。",
                14));
        dangerResult = text("等待声音分析 · 请保持 App 在前台", 16);
        dangerResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        dangerSection.addView(dangerResult);

        emotionSection = new LinearLayout(activity);
        emotionSection.setOrientation(LinearLayout.VERTICAL);
        root.addView(emotionSection);
        emotion = toggle("情绪感知", "情绪感知开关");
        emotionSection.addView(emotion);
        emotionSection.addView(text("根据每句录音的语气估计情绪；无法分清说话人时会保留未知。", 14));
        emotionResult = text("等待下一句录音", 16);
        emotionResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        emotionSection.addView(emotionResult);

        connection = text("正在连接分析服务…", 14);
        root.addView(connection);
        // Both switches are turned on before their listeners are attached, so this does not run
        // refresh; the single refresh at the end opens the first client.
        danger.setChecked(true);
        emotion.setChecked(true);
        danger.setOnCheckedChangeListener((button, value) -> {
            // Turning danger off also stops any vibration already in progress.
            if (!value) haptics.cancel();
            dangerResult.setText(value ? "等待新的危险声音线索" : "危险音提醒已关闭");
            refresh();
        });
        emotion.setOnCheckedChangeListener((button, value) -> {
            emotionResult.setText(value ? "等待下一句录音" : "情绪感知已关闭");
            refresh();
        });
        refresh();
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.rgb(55, 74, 77));
        view.setPadding(0, dp(4), 0, dp(8));
        return view;
    }

    private Switch toggle(String title, String description) {
        Switch item = new Switch(activity);
        item.setText(title);
        item.setContentDescription(description);
        item.setTextSize(21);
        item.setTypeface(null, Typeface.BOLD);
        item.setTextColor(Color.rgb(25, 39, 42));
        item.setMinHeight(dp(52));
        return item;
    }

    private void refresh() {
        // With the panel closed, in the background, or both switches off, no client may stay open.
        if (closed || !foreground || (!danger.isChecked() && !emotion.isChecked())) {
            generation++;
            if (client != null) client.close();
            client = null;
            connection.setText(foreground ? "分析提醒已关闭" : "离开 App，提醒已暂停");
            return;
        }
        // A client is already running for the current state, so a switch change that leaves one
        // feature on keeps it.
        if (client != null) return;
        final int current = ++generation;
        client = new AnalysisClient(activity,
                object -> ui.post(() -> { if (!closed && foreground && current == generation) accept(object); }),
                status -> ui.post(() -> { if (!closed && foreground && current == generation) connection.setText(status); }));
    }

    void accept(JSONObject data) {
        if (closed || !foreground) return;
        // An event with no source counts as bean_live; any other source is ignored.
        if (!"bean_live".equals(data.optString("source", "bean_live"))) return;
        long age = data.has("age_at_receive_ms") ? data.optLong("age_at_receive_ms") :
                System.currentTimeMillis() - data.optLong("created_at_ms", 0);
        // Events older than 30 s are skipped; with neither age field, age is the whole wall-clock
        // time, so such an event is always skipped.
        if (age > 30_000) {
            log.accept("analysis_stale_skipped", data.optString("event_id"));
            return;
        }
        String type = data.optString("type");
        if ((type.equals("danger.sound") || type.equals("danger.speech")) && danger.isChecked()) {
            // Speech alerts are keyed by phrase and sound alerts by sound; unmatched categories
            // are shown quoted as heard.
            String category = data.optString(type.equals("danger.speech") ? "phrase" : "sound");
            String alert = switch (category) {
                case "car_horn" -> "疑似汽车喇叭";
                case "siren" -> "疑似警笛";
                case "alarm" -> "疑似紧急警报";
                case "scream" -> "疑似呼救或尖叫";
                default -> "听到警示：“" + category + "”";
            };
            String evidence = type.equals("danger.speech") ? data.optString("text") : data.optString("evidence");
            long now = SystemClock.elapsedRealtime();
            // The -10000 default lets a category's first alert through; e.g. a siren at 100000 ms
            // blocks another siren until 104000 ms.
            long previous = lastAlert.getOrDefault(category, -10_000L);
            if (now - previous < 4_000) return;
            lastAlert.put(category, now);
            haptics.alert();
            observer.accept(data);
            dangerResult.setText(alert + "\n" + evidence + "\n" + haptics.explanation());
            dangerResult.setTextColor(new UiKit(activity).warn);
            log.accept("danger_alert", "type=" + type + " category=" + category +
                    " haptic=" + haptics.status() + " event=" + data.optString("event_id"));
        } else if (type.equals("emotion.estimate") && emotion.isChecked()) {
            observer.accept(data);
            // 只展示不旧于当前结果的判断。
            long utteranceTime = data.optLong("utterance_time_ms", 0);
            if (utteranceTime < latestEmotionTime) return;
            latestEmotionTime = utteranceTime;
            String value = data.optString("emotion");
            String label;
            // An empty emotion is treated as unknown; an unrecognised value is shown as received.
            label = switch (value.isEmpty() ? "unknown" : value) {
                case "happy" -> "开心";
                case "sad" -> "悲伤 / 低落";
                case "angry" -> "生气 / 急躁";
                case "neutral" -> "平静 / 中性";
                case "unknown" -> "无法确定";
                default -> value;
            };
            String tone = data.optString("tone", "");
            // isNull is also true when speaker_id is absent, so both cases show the
            // undetermined-speaker text.
            String speaker = data.isNull("speaker_id") ? "说话人未确定" :
                    "会话内说话人：" + data.optString("speaker_id");
            emotionResult.setText("情绪估计：" + label +
                    (tone.isEmpty() ? "" : "\n表达语气：" + tone) +
                    "\n“" + data.optString("text") + "”\n" +
                    speaker + "\n" + data.optString("evidence"));
            log.accept("emotion_displayed", "emotion=" + value + " tone=" + tone +
                    " utterance=" + data.optString("utterance_id"));
        } else if (type.equals("emotion.unavailable") && emotion.isChecked()) {
            observer.accept(data);
            emotionResult.setText("这一句情绪暂不可用 · 等待下一句");
            log.accept("emotion_unavailable", data.optString("reason"));
        } else if (type.equals("danger.unavailable") || type.equals("analysis.gap")) {
            connection.setText("部分声音未能分析，请检查服务连接");
            log.accept("analysis_unavailable", type);
        } else if (type.equals("analysis.checked")) {
            // request_ms is in milliseconds; e.g. 1250 is shown as 1.25 seconds.
            connection.setText("声音分析运行中 · 最近一段模型耗时 " +
                    data.optInt("request_ms") / 1000.0 + " 秒");
            log.accept("analysis_checked", "event=" + data.optString("event_id"));
        }
    }

    boolean isEmotionEnabled() { return emotion.isChecked(); }

    /**
     * Leaving the foreground stops vibration and, through refresh, closes the client.
     */
    void setForeground(boolean value) {
        foreground = value;
        if (!value) haptics.cancel();
        refresh();
    }

    @Override
    public void close() {
        // Setting closed first makes refresh drop the client and ignore any callback still queued.
        closed = true;
        refresh();
        haptics.cancel();
    }
}
