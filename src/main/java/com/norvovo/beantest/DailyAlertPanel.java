/*
 * Builds a vertical settings panel that watches speech-transcript events for configured keywords
 * and alerts with a phone vibration when one matches. The name and nickname fields, the homophone
 * switch and up to eight temporary rows all feed sync(). sync() rebuilds the KeywordMonitor rule
 * list, saves the permanent fields to SharedPreferences and forces the master switch off once no
 * rule is left. Transcript events come in through onTranscript and are posted to the main thread;
 * a match goes to showMatch, which vibrates, updates the labels, calls the notice callback and
 * logs JSON details. The host must call saveState, setForeground and close across the activity
 * lifecycle; temporary keywords survive only through the saved Bundle.
 */
package com.norvovo.beantest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DailyAlertPanel implements AutoCloseable {
    /**
     * Bundle key for the list of temporary keyword texts; the enabled flag is saved under its own
     * key, "daily_alert_enabled".
     */
    private static final String STATE = "daily_alert_temporary_v1";
    private final Activity activity;
    private final BiConsumer<String, String> log;
    private final int INK;
    private final int MUTED;
    private final int ACCENT;
    /**
     * onTranscript posts its work through this handler, so monitor calls and view updates run on
     * the main looper.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final KeywordMonitor monitor = new KeywordMonitor();
    private final SharedPreferences prefs;
    private final PhoneHaptics haptics;
    /**
     * Package-private so the host can reach the root view; the constructor has already added it to
     * the parent.
     */
    final LinearLayout panel;
    private final Switch toggle;
    private final TextView state;
    private final EditText name;
    private final EditText nickname;
    private final Switch homophones;
    private final LinearLayout temporaryContainer;
    private final List<TemporaryRow> temporary = new ArrayList<>();
    private final Button add;
    private final TextView vibrationStatus;
    private final TextView lastMatch;
    private final EditText testText;
    private boolean closed;
    /**
     * Keeps sync() from running until the constructor has built every view it reads; the
     * constructor then clears the flag and calls sync() once itself.
     */
    private boolean initializing = true;
    /**
     * Set while code flips the toggle off itself, so the toggle listener returns early instead of
     * re-running sync and logging a disable.
     */
    private boolean adjusting;
    private boolean foreground = true;
    /**
     * Counts final "bean_live" transcripts received while enabled and in the foreground; reset to
     * zero each time the toggle changes.
     */
    private int received;
    /**
     * Counts real (non-test) matches for the status text; unlike received, toggling does not reset
     * it.
     */
    private int alerts;
    /**
     * No-op by default; the host may replace it to get a one-line summary of each real match.
     */
    Consumer<String> notice = ignored -> {};

    /**
     * savedState may be null. The views are created in display order, listeners are attached after
     * the saved values are filled in, and the enabled state is restored last.
     */
    DailyAlertPanel(Activity activity, LinearLayout parent, BiConsumer<String, String> log, Bundle savedState) {
        this.activity = activity;
        this.log = log;
        UiKit u = new UiKit(activity);
        INK = u.ink;
        MUTED = u.muted;
        ACCENT = u.primary;
        // Only name, nickname and the homophone flag go to preferences; temporary keywords are
        // never written here.
        prefs = activity.getSharedPreferences("daily_alert_profile_v1", Context.MODE_PRIVATE);
        haptics = new PhoneHaptics(activity);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, dp(20), 0, dp(20));
        parent.addView(panel);
        toggle = new Switch(activity);
        toggle.setText("日常音提醒");
        toggle.setTextColor(INK);
        toggle.setTextSize(21);
        toggle.setTypeface(null, Typeface.BOLD);
        toggle.setMinHeight(dp(52));
        toggle.setContentDescription("日常提醒开关");
        panel.addView(toggle);
        panel.addView(text("听到你的名字、绰号或号码时，用手机震动提醒。", 15, MUTED));
        state = text("未开启 · 填写关键词后开启", 15, MUTED);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(state);
        panel.addView(label("常用关键词"));
        panel.addView(text("姓名", 15, INK));
        name = input("输入你的名字");
        name.setContentDescription("姓名关键词");
        // The text is set before the watcher is attached further down, so restoring it triggers no
        // sync.
        name.setText(prefs.getString("name", ""));
        panel.addView(name);
        panel.addView(text("绰号", 15, INK));
        nickname = input("输入你的绰号或代号");
        nickname.setContentDescription("绰号关键词");
        nickname.setText(prefs.getString("nickname", ""));
        panel.addView(nickname);
        homophones = new Switch(activity);
        homophones.setText("姓名 / 绰号同音匹配");
        homophones.setTextColor(INK);
        homophones.setTextSize(16);
        homophones.setMinHeight(dp(48));
        homophones.setContentDescription("姓名绰号同音匹配");
        // Homophone matching defaults to on when nothing has been saved yet.
        homophones.setChecked(prefs.getBoolean("homophones", true));
        panel.addView(homophones);
        panel.addView(text("两个字起的中文姓名、绰号按完整拼音匹配，不区分声调；可能误报，可关闭。", 14, MUTED));
        panel.addView(label("临时关键词"));
        panel.addView(text("用于叫号等临时场景；重新打开 App 后清空。", 14, MUTED));
        temporaryContainer = new LinearLayout(activity);
        temporaryContainer.setOrientation(LinearLayout.VERTICAL);
        panel.addView(temporaryContainer);
        add = button("添加一行临时关键词", false);
        add.setContentDescription("添加临时关键词");
        add.setOnClickListener(v -> {
            // renumber() already disables the button at eight rows; this check caps the count even
            // if a click gets through. After adding, sync() rebuilds the rules to include the new
            // row.
            if (temporary.size() < 8) {
                addTemporary("");
                temporary.get(temporary.size() - 1).input.requestFocus();
                sync();
            }
        });
        panel.addView(add);
        // A null or empty list gives one blank row; otherwise at most the first eight values are
        // kept, so ten saved values restore as eight rows.
        ArrayList<String> restored = savedState == null ? null : savedState.getStringArrayList(STATE);
        if (restored == null || restored.isEmpty()) {
            addTemporary("");
        } else {
            for (String value : restored) if (temporary.size() < 8) addTemporary(value);
        }
        panel.addView(text("提醒方式：手机震动", 15, INK));
        panel.addView(text("录音豆震动暂不可用，当前使用手机提醒。", 14, MUTED));
        vibrationStatus = text("", 14, MUTED);
        panel.addView(vibrationStatus);
        updateVibrationStatus();
        Button test = button("测试手机震动", false);
        // Vibrates whether or not the alert is enabled, then shows and logs the haptics status.
        test.setOnClickListener(v -> {
            haptics.alert();
            state.setText(haptics.explanation());
            updateVibrationStatus();
            log.accept("daily_alert_haptic_test", haptics.status());
        });
        panel.addView(test);
        Button openSettings = button("打开声音与振动设置", false);
        openSettings.setOnClickListener(v -> {
            // ActivityNotFoundException is a RuntimeException, so a device with no handler for
            // this settings screen falls into the catch.
            try { activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS)); }
            catch (RuntimeException e) { state.setText("无法打开设置，请手动进入手机的声音与振动设置"); }
        });
        panel.addView(openSettings);
        lastMatch = text("还没有提醒记录", 16, MUTED);
        lastMatch.setPadding(0, dp(12), 0, dp(12));
        lastMatch.setTextIsSelectable(true);
        lastMatch.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(lastMatch);
        Button toggleTextTest = button("没有录音豆？用文字测试", false);
        panel.addView(toggleTextTest);
        LinearLayout textTest = new LinearLayout(activity);
        textTest.setOrientation(LinearLayout.VERTICAL);
        textTest.setVisibility(View.GONE);
        panel.addView(textTest);
        textTest.addView(text("这里只验证关键词和震动，不代表语音识别成功。", 14, MUTED));
        testText = input("例如：请三十号到窗口办理");
        testText.setContentDescription("测试识别文字");
        // Test sentences allow 200 characters; this replaces the 32-character filter and the
        // single-line mode that input() set.
        testText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        testText.setSingleLine(false);
        testText.setMaxLines(3);
        textTest.addView(testText);
        Button runTextTest = button("测试这句话", true);
        // Hides the keyboard and syncs first so the rules match the fields on screen. It needs the
        // switch on and non-blank text, then calls monitor.test rather than accept.
        // showMatch(test=true) leaves the alert counter and the notice callback untouched.
        runTextTest.setOnClickListener(v -> {
            hideKeyboard();
            sync();
            if (!toggle.isChecked()) { state.setText("先开启日常提醒，再测试这句话"); return; }
            if (testText.getText().toString().trim().isEmpty()) { testText.setError("输入一句包含关键词的话"); return; }
            List<KeywordMonitor.Rule> matches = monitor.test(testText.getText().toString());
            if (matches.isEmpty()) {
                lastMatch.setText("文字测试：未命中关键词"); lastMatch.setTextColor(MUTED);
                log.accept("daily_alert_test_no_match", "no_match"); return;
            }
            showMatch(matches, testText.getText().toString(), true, null);
        });
        textTest.addView(runTextTest);
        toggleTextTest.setOnClickListener(v -> {
            boolean visible = textTest.getVisibility() != View.VISIBLE;
            textTest.setVisibility(visible ? View.VISIBLE : View.GONE);
            toggleTextTest.setText(visible ? "收起文字测试" : "没有录音豆？用文字测试");
        });
        panel.addView(text("保持 App 在前台并开始录音后监测；文字识别有误时可能漏报。", 14, MUTED));
        name.addTextChangedListener(watcher());
        nickname.addTextChangedListener(watcher());
        homophones.setOnCheckedChangeListener((v, checked) -> sync());
        // Turning on with zero rules reverts the switch under the adjusting guard, disables the
        // monitor and flags the name field. Any other change resets received, sets the monitor's
        // enabled state, cancels vibration when turned off, and logs the rule count.
        toggle.setOnCheckedChangeListener((v, checked) -> {
            if (adjusting) return; sync();
            if (checked && monitor.ruleCount() == 0) {
                adjusting = true; toggle.setChecked(false); adjusting = false;
                monitor.setEnabled(false); name.setError("至少填写一个关键词"); name.requestFocus();
                state.setText("先填写姓名、绰号或临时关键词"); return;
            }
            received = 0; monitor.setEnabled(checked);
            if (!checked) haptics.cancel();
            updateState();
            log.accept(checked ? "daily_alert_enabled" : "daily_alert_disabled", "keywords=" + monitor.ruleCount());
        });
        // From here on, watchers and listeners may call sync.
        initializing = false;
        sync();
        // Restores the switch only if it was saved on and rules exist now; setChecked runs the
        // listener, so this also logs daily_alert_enabled.
        if (savedState != null && savedState.getBoolean("daily_alert_enabled", false) && monitor.ruleCount() > 0) toggle.setChecked(true);
    }

    /**
     * Rounds dp to pixels, for example 20 dp at density 2.75 gives 55 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private TextView text(String value, int sp, int color) {
        TextView text = new TextView(activity); text.setText(value); text.setTextSize(sp); text.setTextColor(color);
        text.setPadding(0, dp(3), 0, dp(5)); return text;
    }

    private TextView label(String value) {
        TextView text = text(value, 16, INK); text.setTypeface(null, Typeface.BOLD);
        text.setPadding(0, dp(16), 0, dp(4)); return text;
    }

    /**
     * Single-line keyword field capped at 32 characters, tinted with the accent colour.
     */
    private EditText input(String hint) {
        EditText input = new EditText(activity); input.setHint(hint); input.setHintTextColor(MUTED);
        input.setTextColor(INK); input.setTextSize(18); input.setSingleLine(true); input.setMinHeight(dp(52));
        input.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        return input;
    }

    private Button button(String value, boolean primary) {
        Button button = new Button(activity); button.setText(value); button.setAllCaps(false); button.setTextSize(16);
        button.setMinHeight(dp(48)); button.setTextColor(primary ? Color.WHITE : ACCENT);
        if (primary) button.setBackgroundTintList(ColorStateList.valueOf(ACCENT)); return button;
    }

    /**
     * Returns a new watcher on each call; only onTextChanged acts, and only once initialization is
     * over.
     */
    private TextWatcher watcher() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!initializing) sync();
            }
            @Override public void afterTextChanged(Editable editable) {}
        };
    }

    /**
     * Appends to both the list and the container, so list index and on-screen order stay the same,
     * which sync and renumber rely on.
     */
    private void addTemporary(String value) {
        TemporaryRow row = new TemporaryRow(value); temporary.add(row); temporaryContainer.addView(row.row); renumber();
    }

    /**
     * Labels are 1-based positions: removing row 2 of 3 makes the old row 3 read as number 2. The
     * add button turns off at eight rows.
     */
    private void renumber() {
        for (int i = 0; i < temporary.size(); i++) {
            temporary.get(i).input.setContentDescription("临时关键词" + (i + 1));
            temporary.get(i).remove.setContentDescription("移除临时关键词" + (i + 1));
        }
        add.setEnabled(temporary.size() < 8);
    }

    /**
     * Rules are ordered name, nickname, then temporaries by position. Temporaries use the
     * two-argument Rule constructor, so the homophone switch is not passed to them. Preferences
     * are rewritten on every call through apply().
     */
    private void sync() {
        if (initializing) return;
        List<KeywordMonitor.Rule> rules = new ArrayList<>();
        rules.add(new KeywordMonitor.Rule("姓名", name.getText().toString(), homophones.isChecked()));
        rules.add(new KeywordMonitor.Rule("绰号", nickname.getText().toString(), homophones.isChecked()));
        for (int i = 0; i < temporary.size(); i++) rules.add(new KeywordMonitor.Rule("临时关键词" + (i + 1), temporary.get(i).input.getText().toString()));
        monitor.setRules(rules);
        if (monitor.ruleCount() > 0) name.setError(null);
        prefs.edit().putString("name", name.getText().toString()).putString("nickname", nickname.getText().toString())
            .putBoolean("homophones", homophones.isChecked()).apply();
        // Switch off silently once every keyword has been cleared
        if (toggle.isChecked() && monitor.ruleCount() == 0) {
            adjusting = true; toggle.setChecked(false); adjusting = false; monitor.setEnabled(false); haptics.cancel();
        }
        updateState();
    }

    /**
     * In the background with the switch on, it shows a paused message; otherwise it shows the
     * enabled or disabled text with the current rule count.
     */
    private void updateState() {
        if (!foreground && toggle.isChecked()) { state.setText("已暂停 · 返回 App 后继续"); state.setTextColor(MUTED); return; }
        state.setText(toggle.isChecked() ? "已开启 · " + monitor.ruleCount() + " 个关键词 · 等待新的转写" : "未开启 · 填写关键词后开启");
        state.setTextColor(toggle.isChecked() ? ACCENT : MUTED);
    }

    private void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the test field's window token, which the whole panel shares, so the keyboard closes
        // whichever field had it.
        if (input != null) input.hideSoftInputFromWindow(testText.getWindowToken(), 0);
        testText.clearFocus();
    }

    /**
     * Fields are read on the calling thread; optString gives an empty string for a missing key and
     * is_final defaults to false. closed is checked inside the posted task, so events queued
     * before close() are dropped. A match goes to showMatch; otherwise only a final "bean_live"
     * event updates the count while enabled and in the foreground.
     */
    void onTranscript(JSONObject event) {
        String source = event.optString("source"), session = event.optString("session_id");
        String utteranceId = event.optString("utterance_id"), text = event.optString("text");
        boolean finalEvent = event.optBoolean("is_final", false);
        ui.post(() -> {
            if (closed) return;
            List<KeywordMonitor.Rule> matches = monitor.accept(source, session, utteranceId, text, finalEvent, SystemClock.elapsedRealtime());
            if (!matches.isEmpty()) { showMatch(matches, text, false, utteranceId); return; }
            if (toggle.isChecked() && foreground && finalEvent && "bean_live".equals(source)) {
                received++; state.setText("监测中 · " + monitor.ruleCount() + " 个关键词 · 已收到转写");
            }
        });
    }

    /**
     * Vibrates first, then joins each matched value in corner brackets with 、 and tags homophone
     * matches; values A and B, with B a homophone, give 「A」、「B」（同音）. utteranceId is null for text
     * tests, so the log then omits it. Any JSON exception is swallowed, so a logging failure
     * cannot break the on-screen update.
     */
    private void showMatch(List<KeywordMonitor.Rule> matches, String text, boolean test, String utteranceId) {
        boolean phoneVibration = haptics.alert();
        StringBuilder labels = new StringBuilder(); JSONArray keywords = new JSONArray(); JSONArray kinds = new JSONArray();
        for (KeywordMonitor.Rule rule : matches) {
            if (labels.length() > 0) labels.append("、");
            String kind = KeywordMonitor.matchKind(rule, text);
            labels.append("「").append(rule.value).append("」");
            if ("homophone".equals(kind)) labels.append("（同音）");
            keywords.put(rule.value);
            kinds.put(kind);
        }
        if (!test) { alerts++; notice.accept("日常提醒 · 听到了 " + labels); }
        lastMatch.setText((test ? "文字测试命中 " : "听到了 ") + labels + "\n" + text + "\n"
            + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()) + " · " + haptics.explanation());
        lastMatch.setTextColor(INK); updateVibrationStatus();
        state.setText(test ? "文字测试完成" : "已提醒 " + alerts + " 次 · 继续监测");
        try {
            JSONObject details = new JSONObject().put("keywords", keywords).put("match_kinds", kinds)
                .put("phone_vibration_submitted", phoneVibration).put("phone_vibration_status", haptics.status())
                .put("bean_vibration", "not_exposed_by_sdk");
            if (utteranceId != null) details.put("utterance_id", utteranceId);
            log.accept(test ? "daily_alert_test_match" : "daily_alert_match", details.toString());
        } catch (Exception ignored) {}
    }

    private void updateVibrationStatus() {
        String reason = haptics.blockedReason();
        // An empty reason means haptics found no known block; any other text is shown in a warning
        // colour.
        vibrationStatus.setText(reason.isEmpty() ? "系统未发现已知的震动拦截；请先测试震感。" : reason);
        vibrationStatus.setTextColor(reason.isEmpty() ? MUTED : Color.rgb(160, 65, 30));
    }

    /**
     * Saves the temporary texts in row order plus the switch state, the two values the constructor
     * reads back.
     */
    void saveState(Bundle out) {
        ArrayList<String> values = new ArrayList<>(); for (TemporaryRow row : temporary) values.add(row.input.getText().toString());
        out.putStringArrayList(STATE, values); out.putBoolean("daily_alert_enabled", toggle.isChecked());
    }

    void setForeground(boolean active) {
        // The monitor is told even after close; view updates are skipped once the panel is closed.
        foreground = active; monitor.setForeground(active); if (!active) haptics.cancel();
        if (!closed) { updateState(); if (active) updateVibrationStatus(); }
    }

    /**
     * Setting closed makes pending posted transcripts return early; views stay attached and the
     * handler is not cleared.
     */
    @Override public void close() { closed = true; monitor.setEnabled(false); haptics.cancel(); }

    /**
     * One horizontal row: an input that takes the spare width and a fixed 72×52 dp remove button.
     */
    private final class TemporaryRow {
        final LinearLayout row = new LinearLayout(activity);
        final EditText input;
        final Button remove;
        TemporaryRow(String value) {
            row.setGravity(Gravity.CENTER_VERTICAL);
            input = input("例如：三十号");
            input.setText(value);
            row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            remove = button("移除", false);
            remove.setMinWidth(dp(64));
            // Removes the row from both the list and the container, renumbers and syncs. Removing
            // the last row leaves none, and the add button becomes enabled again.
            remove.setOnClickListener(v -> {
                temporary.remove(this);
                temporaryContainer.removeView(row);
                renumber();
                sync();
            });
            row.addView(remove, new LinearLayout.LayoutParams(dp(72), dp(52)));
            // Attached after setText so the initial value does not trigger a sync.
            input.addTextChangedListener(watcher());
        }
    }
}
