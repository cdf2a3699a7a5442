/*
 * Builds a vertical panel of Android views that shows four candidate replies to what the other
 * party said, and speaks the one the user taps through the platform text-to-speech engine. Turning
 * the switch on reads a JSON config from app storage and starts a transcript-driven reply feature.
 * When the config asks for it, a combined client also starts and delivers tone-aware options
 * alongside. Every callback is posted to the main-thread handler and checked against a generation
 * counter, the switch and the current session and utterance ids, so late results from an earlier
 * run or sentence are dropped. Moving to the background or closing tears down both sources.
 */
package com.norvovo.beantest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.example.replyfeature.TranscriptReplyFeature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns a TextToSpeech engine, so close() must be called to stop it and shut it down.
 */
final class ReplyPanel implements AutoCloseable {
    private final Activity activity;
    private final BiConsumer<String, String> log;
    final LinearLayout panel;
    private final Switch toggle;
    private final TextView state;
    private final TextView heard;
    private final Button toneChoices;
    private final Button stop;
    /**
     * Background callbacks from the feature, the combined client and the speech engine are all
     * posted through this handler, so views are only touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fast and tone-aware replies both fill these four buttons one-to-one, and both reject a reply
     * whose options array does not have exactly four entries.
     */
    private final Button[] options = new Button[4];
    /**
     * Both sources are null while the panel is disabled, backgrounded or closed, and they are
     * always torn down together.
     */
    private TranscriptReplyFeature feature;
    private CombinedReplyClient combined;
    private TextToSpeech speech;
    /**
     * True only when the engine initialised and setLanguage reported neither missing data nor an
     * unsupported language.
     */
    private boolean voiceReady;
    /**
     * Set while code unchecks the switch itself after a config failure, so the change listener
     * does not run setEnabled(false) a second time.
     */
    private boolean adjusting;
    private boolean foreground = true;
    /**
     * Bumped on every enable or disable, on going to the background and on close. Each callback
     * compares it with the value it captured when it started, so callbacks from a replaced run are
     * ignored.
     */
    private long generation;
    private long voiceSequence;
    /**
     * Id of the utterance most recently sent to the engine. It is empty when nothing was requested
     * or playback was stopped, and progress events for any other id are ignored.
     */
    private String latestSpeechId = "";
    private String session = "";
    /**
     * Session and utterance ids of the sentence now shown. An empty utterance lets onCombined
     * accept a reply for any sentence.
     */
    private String utterance = "";
    /**
     * Newest transcript or reply time in milliseconds. Anything older is dropped, so results that
     * arrive out of order cannot replace newer ones.
     */
    private long latestInputTime;
    /**
     * Tone-aware reply held back while fast options are on screen. The tone button shows it, and
     * clearChoices drops it.
     */
    private JSONObject pendingTone;
    /**
     * Once tone options are shown, later fast options for the same sentence only refresh the heard
     * text and leave the buttons as they are.
     */
    private boolean showingTone;
    private boolean closed;

    ReplyPanel(Activity activity, LinearLayout parent, BiConsumer<String, String> log) {
        this.activity = activity;
        this.log = log;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int p = dp(12);
        panel.setPadding(0, p, 0, p);
        parent.addView(panel);

        toggle = new Switch(activity);
        toggle.setText("开启候选回应");
        toggle.setTextSize(20);
        toggle.setMinHeight(dp(48));
        toggle.setContentDescription("及时回应开关");
        panel.addView(toggle);

        state = new TextView(activity);
        state.setTextSize(16);
        state.setText("已关闭 · 开启后生成回复，点选后播放");
        state.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(state);
        heard = new TextView(activity);
        heard.setTextSize(17);
        heard.setTextIsSelectable(true);
        panel.addView(heard);
        for (int i = 0; i < options.length; i++) {
            Button option = new Button(activity);
            option.setAllCaps(false);
            option.setTextSize(18);
            option.setMinHeight(dp(52));
            option.setVisibility(android.view.View.GONE);
            // The click reads the button's current label, so relabelling a button for a new
            // sentence needs no new listener.
            option.setOnClickListener(v -> speak(option.getText().toString()));
            options[i] = option;
            panel.addView(option);
        }
        toneChoices = new Button(activity);
        toneChoices.setText("查看结合语气的候选");
        toneChoices.setAllCaps(false);
        toneChoices.setMinHeight(dp(48));
        toneChoices.setVisibility(android.view.View.GONE);
        toneChoices.setOnClickListener(v -> {
            if (pendingTone != null) showToneChoices(pendingTone);
        });
        panel.addView(toneChoices);
        stop = new Button(activity);
        stop.setText("停止播放");
        stop.setVisibility(android.view.View.GONE);
        stop.setOnClickListener(v -> stopSpeech());
        panel.addView(stop);
        toggle.setOnCheckedChangeListener((v, enabled) -> {
            if (adjusting) return;
            setEnabled(enabled);
        });
        // The engine's init status is posted to the main thread, so initVoice runs there no matter
        // which thread the engine reports on.
        speech = new TextToSpeech(activity, status -> ui.post(() -> initVoice(status)));
    }

    /**
     * Converts dp to pixels and rounds the result. For example, at density 2.75, dp(12) is
     * round(33.0), which is 33 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void styleCandidates(UiKit kit) {
        // The colours are listed in the same order as the buttons, and there are exactly four of
        // them.
        int[] colors = new int[] {kit.mint, kit.butter, kit.lilac, kit.peach};
        for (int i = 0; i < options.length; i++) {
            options[i].setBackground(kit.touch(colors[i], 14));
            options[i].setTextColor(kit.ink);
        }
    }

    private void initVoice(int status) {
        if (closed || speech == null) return;
        if (status != TextToSpeech.SUCCESS) {
            log.accept("reply_tts_unavailable", "引擎初始化失败");
            return;
        }
        // Any result other than missing data or not supported counts as ready, for example
        // LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE.
        int language = speech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        voiceReady = language != TextToSpeech.LANG_MISSING_DATA
                && language != TextToSpeech.LANG_NOT_SUPPORTED;
        speech.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // Progress callbacks come off the main thread. Each one posts its work and checks
        // currentVoice first, so events from a stopped or replaced utterance do not change the
        // status.
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {
                ui.post(() -> {
                    if (currentVoice(id)) {
                        state.setText("正在播放所选回复");
                        log.accept("reply_tts_start", "id=" + id);
                    }
                });
            }
            @Override public void onDone(String id) {
                ui.post(() -> {
                    if (currentVoice(id)) {
                        state.setText("播放完成 · 可选择其他回复");
                        stop.setVisibility(android.view.View.GONE);
                        log.accept("reply_tts_done", "id=" + id);
                    }
                });
            }
            @Override public void onError(String id) {
                ui.post(() -> {
                    if (currentVoice(id)) {
                        state.setText("播放失败，请检查系统语音引擎和中文语音包");
                        stop.setVisibility(android.view.View.GONE);
                        log.accept("reply_tts_error", "播放失败");
                    }
                });
            }
        });
        log.accept("reply_tts_ready", "chinese=" + voiceReady);
    }

    /**
     * Matches only while the panel is open and enabled, and only for the id of the latest speak
     * request.
     */
    private boolean currentVoice(String id) {
        return !closed && toggle.isChecked() && id.equals(latestSpeechId);
    }

    private void setEnabled(boolean enabled) {
        // The new generation is captured here for the callbacks created below. Any callback still
        // queued from an earlier run now fails its generation check.
        long run = ++generation;
        if (feature != null) {
            feature.stop();
            feature = null;
        }
        if (combined != null) {
            combined.close();
            combined = null;
        }
        stopSpeech();
        clearChoices();
        heard.setText("");
        if (!enabled) {
            state.setText("已关闭 · 不生成新回复");
            log.accept("reply_disabled", "用户关闭");
            return;
        }
        try {
            // A missing file, malformed JSON or a missing required key throws here or in the
            // constructor below, and control lands in the catch block.
            File file = new File(activity.getFilesDir(), "reply-config.json");
            JSONObject config = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The combined client starts only when the flag is present and true; it defaults to
            // false.
            if (config.optBoolean("combined_replies", false)) {
                combined = new CombinedReplyClient(activity, reply ->
                        ui.post(() -> {
                            if (closed || !toggle.isChecked() || generation != run) return;
                            onCombined(reply);
                        }), status ->
                        ui.post(() -> {
                            if (closed || !toggle.isChecked() || generation != run) return;
                            if (status.equals("ready")) {
                                if (utterance.isEmpty()) state.setText("已开启 · 根据对方语气生成候选");
                                log.accept("reply_feed_ready", "emotion and replies share one audio request");
                            } else {
                                // An error status replaces the text only while no options are
                                // visible, so it does not hide the prompt to choose a reply.
                                if (options[0].getVisibility() != android.view.View.VISIBLE) {
                                    state.setText(status);
                                }
                                log.accept("reply_context_error", status);
                            }
                        }));
                // Resetting these means the first combined reply is accepted for any sentence with
                // any time of zero or more.
                latestInputTime = 0;
                utterance = "";
                session = "";
                state.setText("正在连接联合回应…");
                log.accept("reply_context_enabled", "parallel audio analysis; future-only");
            }
            // getString throws if gateway_url, read_token or api_key is missing. The model and
            // reply endpoint fall back to their default values.
            feature = new TranscriptReplyFeature(activity,
                    config.getString("gateway_url"), config.getString("read_token"),
                    config.getString("api_key"), config.optString("model", "deepseek-flash"),
                    config.optString("reply_endpoint", ""), new TranscriptReplyFeature.Listener() {
                        private boolean active() {
                            return !closed && toggle.isChecked() && generation == run;
                        }
                        @Override public void onReady() {
                            if (active()) {
                                state.setText("已开启 · 等待新的对话");
                                log.accept("reply_feed_ready", "固定文字接口已连接");
                            }
                        }
                        @Override public void onInput(String newSession, String newUtterance,
                                                      String text) {
                            if (!active()) return;
                            // A new session or utterance hides the old buttons. The same ids keep
                            // them and only refresh the text.
                            if (!newSession.equals(session) || !newUtterance.equals(utterance)) {
                                clearChoices();
                            }
                            session = newSession;
                            utterance = newUtterance;
                            heard.setText("对方说：" + text);
                            state.setText("正在生成回复…");
                            log.accept("reply_input", "session=" + newSession +
                                    " utterance=" + newUtterance);
                        }
                        @Override public void onOptions(String newSession, String newUtterance,
                                                        String text, JSONObject reply) {
                            if (!active()) return;
                            displayFastOptions(newSession, newUtterance, text, reply);
                        }
                        @Override public void onError(String message) {
                            if (active()) {
                                // If a tone-aware reply is waiting, it is shown as the fallback;
                                // otherwise the choices are cleared and the error is shown.
                                if (pendingTone != null) {
                                    showToneChoices(pendingTone);
                                } else {
                                    clearChoices();
                                    state.setText(message + "；可关闭后重开重试");
                                }
                                log.accept("reply_error", message);
                            }
                        }
                    });
            state.setText("正在连接文字流…");
            feature.startFromNow();
            log.accept("reply_enabled", "仅处理开启后到达的稳定句子");
        } catch (Exception error) {
            // Tears down whatever was created before the failure. For example, the combined client
            // may already exist when the feature constructor throws on a missing key.
            if (feature != null) {
                feature.stop();
                feature = null;
            }
            if (combined != null) {
                combined.close();
                combined = null;
            }
            // The adjusting flag stops the listener from reacting while the switch is turned back
            // off here.
            adjusting = true;
            toggle.setChecked(false);
            adjusting = false;
            state.setText("回应服务尚未连接，请在我的页面完成服务激活");
            log.accept("reply_config_error", error.getClass().getSimpleName());
        }
    }

    /**
     * Hides the buttons and forgets any tone reply, but leaves the button labels as they are.
     */
    private void clearChoices() {
        for (Button option : options) option.setVisibility(android.view.View.GONE);
        pendingTone = null;
        showingTone = false;
        toneChoices.setVisibility(android.view.View.GONE);
    }

    /**
     * Checks the option count before changing any state, so a malformed reply only changes the
     * status text. The session and utterance ids are updated even when tone options are showing.
     */
    void displayFastOptions(String newSession, String newUtterance, String text, JSONObject reply) {
        if (closed || !toggle.isChecked()) return;
        try {
            JSONArray values = reply.getJSONArray("options");
            if (values.length() != 4) throw new IllegalArgumentException("Four replies required");
            session = newSession;
            utterance = newUtterance;
            heard.setText("对方说：" + text);
            if (showingTone) return;
            for (int i = 0; i < options.length; i++) {
                options[i].setText(values.getString(i));
                options[i].setVisibility(android.view.View.VISIBLE);
            }
            // The hint mentions the tone-aware choices only when one is already waiting.
            state.setText(pendingTone == null ?
                    "请选择一句回复，点击后手机播放" :
                    "快速候选已就绪 · 也可查看结合语气的候选");
            log.accept("reply_options", "session=" + newSession +
                    " utterance=" + newUtterance + " count=4");
        } catch (Exception error) {
            state.setText("回复格式异常，请等待下一句话");
        }
    }

    /**
     * Acts only while the combined client exists, and only on final transcripts whose source is
     * "bean_live". Each new sentence resets the shown choices.
     */
    void onTranscript(JSONObject transcript) {
        ui.post(() -> {
            if (closed || !toggle.isChecked() || combined == null) return;
            if (!transcript.optBoolean("is_final")
                    || !"bean_live".equals(transcript.optString("source"))) return;
            long at = transcript.optLong("received_at_ms", 0);
            // Drops transcripts that arrive out of order. For example, with a latest time of 5000,
            // a transcript at 4800 is ignored. A missing time reads as 0 and is dropped once any
            // positive time has been seen.
            if (at < latestInputTime) return;
            String itemId = transcript.optString("utterance_id");
            String newSession = transcript.optString("session_id");
            // For the same sentence, only the text and time are refreshed, and the buttons stay.
            if (itemId.equals(utterance) && newSession.equals(session)) {
                latestInputTime = at;
                heard.setText("对方说：" + transcript.optString("text"));
                return;
            }
            latestInputTime = at;
            session = newSession;
            utterance = itemId;
            clearChoices();
            heard.setText("对方说：" + transcript.optString("text"));
            state.setText("正在结合语气生成回复…");
            log.accept("reply_input", "session=" + newSession + " utterance=" + itemId);
        });
    }

    /**
     * Unlike the other handlers, this one also requires the foreground state. A reply passes only
     * if it matches the current ids, has a known type and is not older than the latest input.
     */
    void onCombined(JSONObject reply) {
        if (closed || !foreground || !toggle.isChecked() || combined == null) return;
        if (!utterance.isEmpty() && (!utterance.equals(reply.optString("utterance_id")) ||
                !session.equals(reply.optString("session_id")))) return;
        String type = reply.optString("type");
        if (!type.equals("reply.options") && !type.equals("reply.unavailable")) return;
        // For example, a reply with utterance_time_ms 4000 is dropped after a transcript at 5000.
        if (reply.optLong("utterance_time_ms", 0) < latestInputTime) return;
        if (type.equals("reply.unavailable")) {
            state.setText(options[0].getVisibility() == android.view.View.VISIBLE ?
                    "快速候选可用 · 本句语气建议暂不可用" : "本句语气建议暂不可用，等待下一句");
            return;
        }
        try {
            JSONArray values = reply.getJSONArray("options");
            if (values.length() != 4) throw new IllegalArgumentException("Four replies required");
            pendingTone = reply;
            // If fast options are visible, the tone reply waits behind its button; otherwise it is
            // shown at once.
            if (options[0].getVisibility() == android.view.View.VISIBLE) {
                toneChoices.setVisibility(android.view.View.VISIBLE);
                // An empty speech id means nothing is playing, so the hint does not overwrite the
                // playback status.
                if (latestSpeechId.isEmpty()) {
                    state.setText("快速候选已就绪 · 也可查看结合语气的候选");
                }
                log.accept("reply_context_ready", "utterance=" + reply.optString("utterance_id"));
            } else {
                showToneChoices(reply);
            }
        } catch (Exception error) {
            state.setText("回复格式暂不可用，等待下一句");
        }
    }

    /**
     * Makes the reply's session, utterance and time the current ones. A wrong option count returns
     * silently, and a missing id throws into the catch block.
     */
    private void showToneChoices(JSONObject reply) {
        if (closed || !toggle.isChecked()) return;
        try {
            JSONArray values = reply.getJSONArray("options");
            if (values.length() != 4) return;
            latestInputTime = reply.optLong("utterance_time_ms", 0);
            session = reply.getString("session_id");
            utterance = reply.getString("utterance_id");
            showingTone = true;
            toneChoices.setVisibility(android.view.View.GONE);
            heard.setText("对方说：" + reply.optString("text"));
            for (int i = 0; i < options.length; i++) {
                options[i].setText(values.getString(i));
                options[i].setVisibility(android.view.View.VISIBLE);
            }
            state.setText("已参考语气估计：" + reply.optString("emotion") +
                    " / " + reply.optString("tone") + "\n请选择一句回复，点击后播放");
            log.accept("reply_options", "session=" + session +
                    " utterance=" + utterance + " count=4 combined=true");
        } catch (Exception error) {
            state.setText("语气候选暂不可用");
        }
    }

    private void speak(String value) {
        if (closed || !toggle.isChecked()) return;
        // Without a ready Chinese voice, a dialog offers the TTS settings screen, then the TTS
        // data installer. If both intents fail, it shows text instructions instead.
        if (!voiceReady) {
            state.setText("中文语音尚未就绪；仍可阅读或复制回复");
            new AlertDialog.Builder(activity)
                    .setTitle("需要中文语音包")
                    .setMessage("请在手机系统中安装或启用中文文字转语音。字幕和文字候选可以继续使用。")
                    .setPositiveButton("打开语音设置", (d, w) -> {
                        try {
                            activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                        } catch (Exception ignored) {
                            try {
                                activity.startActivity(new Intent(
                                        "android.speech.tts.engine.INSTALL_TTS_DATA"));
                            } catch (Exception fallback) {
                                state.setText("请在系统设置中搜索“文字转语音”，安装中文语音包");
                            }
                        }
                    })
                    .setNegativeButton("稍后", null)
                    .show();
            return;
        }
        // Drop a short trailing parenthetical note before speaking.
        String spoken = value.replaceFirst("(?:（[^（）()]{1,8}）|\\([^（）()]{1,8}\\))$", "").trim();
        // Each request gets a new id, and storing it makes progress events for earlier requests
        // fail currentVoice.
        String id = latestSpeechId = "reply-" + (++voiceSequence);
        // QUEUE_FLUSH drops whatever is playing or queued. SUCCESS only means the request was
        // queued, and actual playback is reported through the progress listener.
        int result = speech.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, id);
        if (result == TextToSpeech.SUCCESS) {
            stop.setVisibility(android.view.View.VISIBLE);
            state.setText("准备播放所选回复…");
            log.accept("reply_selected", "session=" + session +
                    " utterance=" + utterance + " id=" + latestSpeechId);
        } else {
            state.setText("无法播放，请检查系统语音设置");
            log.accept("reply_tts_error", "speak返回错误");
        }
    }

    /**
     * The id is cleared first, so any event the engine sends for the stopped utterance fails
     * currentVoice. The status text changes only while the panel is enabled.
     */
    private void stopSpeech() {
        latestSpeechId = "";
        if (speech != null) speech.stop();
        stop.setVisibility(android.view.View.GONE);
        if (!closed && toggle.isChecked()) {
            state.setText("播放已停止");
        }
    }

    /**
     * Calls that do not change the state are ignored. Going to the background tears down like
     * disabling but keeps the switch on. Returning runs setEnabled(true) again, which rereads the
     * config and starts fresh sources.
     */
    void setForeground(boolean active) {
        if (foreground == active) return;
        foreground = active;
        if (!active) {
            generation++;
            if (feature != null) {
                feature.stop();
                feature = null;
            }
            if (combined != null) {
                combined.close();
                combined = null;
            }
            stopSpeech();
            clearChoices();
            if (toggle.isChecked()) {
                state.setText("已暂停 · 返回 App 后接收新的对话");
            }
        } else if (toggle.isChecked()) {
            setEnabled(true);
        }
    }

    /**
     * Marking the panel closed makes every queued callback return early. Bumping the generation
     * invalidates callbacks that the sources are still running.
     */
    @Override public void close() {
        closed = true;
        generation++;
        if (feature != null) {
            feature.stop();
            feature = null;
        }
        if (combined != null) {
            combined.close();
            combined = null;
        }
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }
    }
}
