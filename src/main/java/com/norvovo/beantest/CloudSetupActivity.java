/*
 * Activates the device against the cloud service and maintains the local files that other code
 * reads. After the consent box is checked and a code is entered, the activate button runs
 * enrollment on a background thread. That thread reuses or creates an installation id and secret
 * in shared preferences and posts them with the code. It checks that the returned bundle holds
 * four tokens, stamps the origin, backs up any earlier bundle, writes cloud-bundle.json and splits
 * it into per-service files through apply. ready and cachedSdkValid read that same bundle,
 * refreshSdk replaces only its sdk_auth section, and every write goes through atomic.
 */
package com.norvovo.beantest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.json.JSONObject;

public final class CloudSetupActivity extends Activity {
    /**
     * Base of every request and the value stamped into the bundle, so ready can tell whether the
     * stored bundle came from this origin.
     */
    static final String ORIGIN = "https://voice-cloud.example";

    /**
     * True only when cloud-bundle.json can be read and parsed and its origin equals ORIGIN; a
     * missing file, bad JSON or a different origin all give false.
     */
    static boolean ready(Activity activity) {
        try {
            JSONObject bundle = new JSONObject(new String(Files.readAllBytes(
                    new File(activity.getFilesDir(), "cloud-bundle.json").toPath()), StandardCharsets.UTF_8));
            return ORIGIN.equals(bundle.optString("origin"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the bundle back from disk and writes four of its sections to separate files; a missing
     * section throws JSONException, and the files earlier in the list stay written.
     */
    static void apply(Activity activity) throws Exception {
        JSONObject bundle = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "cloud-bundle.json").toPath()), StandardCharsets.UTF_8));
        // Each entry is "bundleKey:fileName"; for example "reply:reply-config.json" splits into
        // pair[0] = "reply" and pair[1] = "reply-config.json", so bundle.reply is written to that
        // file.
        String[] files = {"backend:backend-config.json", "reply:reply-config.json",
                "analysis:analysis-config.json", "sdk_auth:sdk-auth.json"};
        for (String item : files) {
            String[] pair = item.split(":");
            atomic(new File(activity.getFilesDir(), pair[1]), bundle.getJSONObject(pair[0]).toString());
        }
    }

    /**
     * Through AtomicFile, readers of destination see either the old content or the complete new
     * content, never a partial write.
     */
    static void atomic(File destination, String content) throws IOException {
        AtomicFile output = new AtomicFile(destination);
        FileOutputStream stream = null;
        try {
            stream = output.startWrite();
            stream.write(content.getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (IOException error) {
            // stream is still null when startWrite itself failed, so there is no pending write to
            // discard; the error is rethrown either way.
            if (stream != null) output.failWrite(stream);
            throw error;
        }
    }

    // Fetches a new SDK authorization with the stored reply token and saves it
    // into the bundle and sdk-auth.json.
    static void refreshSdk(Activity activity) throws Exception {
        File bundleFile = new File(activity.getFilesDir(), "cloud-bundle.json");
        JSONObject bundle = new JSONObject(new String(Files.readAllBytes(bundleFile.toPath()), StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                ORIGIN + "/v1/sdk-auth").openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check and the bearer token
            // is not re-sent to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Authorization",
                    "Bearer " + bundle.getJSONObject("reply").getString("read_token"));
            if (connection.getResponseCode() != 200) throw new IOException("SDK authorization unavailable");
            JSONObject sdk;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Caps the body at 16 KiB; for example, after 14336 bytes, a further 4096-byte
                    // read would reach 18432 > 16384 and throws.
                    if (body.size() + read > 16 * 1024) throw new IOException();
                    body.write(buffer, 0, read);
                }
                sdk = new JSONObject(body.toString("UTF-8"));
            }
            // Only checks that license_signature is present, so a reply without it throws before
            // either file is changed.
            sdk.getString("license_signature");
            bundle.put("sdk_auth", sdk);
            // The bundle is written before sdk-auth.json; if the second write fails, the bundle
            // already holds the new authorization.
            atomic(bundleFile, bundle.toString());
            atomic(new File(activity.getFilesDir(), "sdk-auth.json"), sdk.toString());
        } finally { connection.disconnect(); }
    }

    /**
     * True only when the license expires more than 300 seconds from now, counted in seconds.
     */
    static boolean cachedSdkValid(Activity activity) {
        try {
            JSONObject bundle = new JSONObject(new String(Files.readAllBytes(
                    new File(activity.getFilesDir(), "cloud-bundle.json").toPath()), StandardCharsets.UTF_8));
            // license_json is a JSON document stored as a string inside sdk_auth, so it is parsed
            // a second time.
            JSONObject license = new JSONObject(bundle.getJSONObject("sdk_auth").getString("license_json"));
            // For example, with the clock at 1,000,000 s the expiry must exceed 1,000,300; a
            // missing field gives optLong's 0, and so false.
            return license.optLong("license_expire_time") > System.currentTimeMillis() / 1000L + 300L;
        } catch (Exception ignored) { return false; }
    }


    /**
     * Blocks a second enrollment while one is running; only the UI thread touches it, and only the
     * failure path resets it, because on success the activity finishes.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiKit ui = new UiKit(this);
        LinearLayout root = ui.col();
        root.setPadding(ui.dp(24), ui.dp(38), ui.dp(24), ui.dp(24));
        root.setBackgroundColor(ui.bg);
        root.setFitsSystemWindows(true);
        root.addView(ui.heading("欢迎使用声应", 30));
        root.addView(ui.copy("让声音被看见，让回应被听见。"));
        ui.gap(root, 22);

        root.addView(ui.heading("连接你的云端服务", 22));
        root.addView(ui.copy("输入随设备提供的激活码。激活后，这部手机拥有独立的对话空间；无需电脑、USB 或模型密钥。"));
        EditText codeField = ui.input("设备激活码");
        codeField.setSingleLine(true);
        // The password variation keeps the code hidden as it is typed.
        codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(codeField);
        TextView status = ui.copy("需要联网、兼容的录音豆和有效的 SDK 授权。");
        // Screen readers announce each status change without the user moving focus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        CheckBox acknowledge = new CheckBox(this);
        acknowledge.setText("我已阅读下方说明，同意将开始录音后的声音发送到云端处理。");
        acknowledge.setTextColor(ui.ink);
        acknowledge.setMinHeight(ui.dp(56));
        root.addView(acknowledge);
        Button activate = ui.button("激活并开始使用", true);
        root.addView(activate);
        root.addView(ui.copy("按录音豆实体键后，音频传到香港服务器，由云端服务生成字幕、声音提醒、情绪估计与可选回复。对话档案保存在本机；服务端短期缓存原音频。只有点选回复才朗读。离开 App 后暂停提醒，当前不提供后台守护。"));
        root.addView(ui.copy("支持 Android 8.0 及以上。蓝牙、通知和语音样本麦克风权限在需要时分别申请。此版为已授权设备试用版，声纹克隆与家人身份识别尚未提供。"));
        Button privacy = ui.button("查看隐私与使用说明", false);
        privacy.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/privacy.html"))));
        root.addView(privacy);

        activate.setOnClickListener(v -> {
            // The checks run in order: busy, then consent, then an empty code, and each one
            // returns before any network work.
            if (busy) return;
            if (!acknowledge.isChecked()) {
                status.setText("请先阅读云端音频处理说明并确认。");
                return;
            }
            String code = codeField.getText().toString().trim();
            if (code.isEmpty()) { codeField.setError("请输入激活码"); return; }
            busy = true;
            activate.setEnabled(false);
            status.setText("正在连接云端，请稍候…");
            new Thread(() -> {
                try {
                    // The id and secret persist, so a retry or a second activation sends the same
                    // installation identity.
                    SharedPreferences prefs = getSharedPreferences("cloud-installation", MODE_PRIVATE);
                    String installationId = prefs.getString("id", "");
                    String installationSecret = prefs.getString("proof", "");
                    if (installationId.isEmpty() || installationSecret.isEmpty()) {
                        installationId = UUID.randomUUID().toString();
                        // The secret is two random UUIDs joined together.
                        installationSecret = UUID.randomUUID().toString() + UUID.randomUUID();
                        // commit writes synchronously; if it fails, the IOException has no
                        // message, so the generic text is shown.
                        if (!prefs.edit().putString("id", installationId).putString("proof", installationSecret).commit()) throw new IOException();
                    }
                    JSONObject body = new JSONObject()
                            .put("installation_id", installationId)
                            .put("installation_secret", installationSecret)
                            .put("activation_code", code);
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            ORIGIN + "/v1/enroll").openConnection();
                    JSONObject bundle;
                    try {
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(20000);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                        // The body length is known in advance, so it is sent with a fixed
                        // Content-Length rather than chunked.
                        connection.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                        int responseCode = connection.getResponseCode();
                        // These messages reach the user through the IOException branch of the
                        // catch; for example, a 429 shows the "too frequent" text.
                        if (responseCode != 200) throw new IOException(responseCode == 403 ? "激活码无效或设备已停用"
                                : responseCode == 429 ? "操作较频繁，请稍后再试"
                                : responseCode == 503 ? "服务暂时已满，请联系管理员" : "暂时无法连接，请检查网络后重试");
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[4096];
                            for (int read; (read = input.read(buffer)) != -1;) {
                                // Caps the enrollment reply at 32768 bytes, double the limit used
                                // in refreshSdk.
                                if (output.size() + read > 32768) throw new IOException();
                                output.write(buffer, 0, read);
                            }
                            bundle = new JSONObject(output.toString("UTF-8"));
                        }
                    } finally { connection.disconnect(); }
                    // The bundle must carry all four tokens before anything is saved; a missing
                    // one throws JSONException and shows the generic message.
                    bundle.getJSONObject("backend").getString("write_token");
                    bundle.getJSONObject("reply").getString("read_token");
                    bundle.getJSONObject("analysis").getString("control_token");
                    bundle.getJSONObject("sdk_auth").getString("license_signature");
                    // Stamped so that ready accepts this bundle later.
                    bundle.put("origin", ORIGIN);
                    File bundleFile = new File(getFilesDir(), "cloud-bundle.json");
                    // The current bundle is copied to cloud-bundle.previous.json before it is
                    // overwritten.
                    if (bundleFile.exists()) Files.copy(bundleFile.toPath(),
                            new File(getFilesDir(), "cloud-bundle.previous.json").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    atomic(bundleFile, bundle.toString());
                    // apply reads the bundle just written from disk, so it must come after the
                    // atomic write.
                    apply(this);
                    runOnUiThread(() -> {
                        // The user may have left while the network call ran, so the UI is only
                        // changed for a live activity.
                        if (!isFinishing() && !isDestroyed()) {
                            // Clearing the task means Back from the main screen does not return to
                            // setup.
                            startActivity(new Intent(this, MainActivity.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        busy = false;
                        activate.setEnabled(true);
                        // Only an IOException with a message shows its own text; JSON errors and
                        // other failures fall back to the generic prompt.
                        status.setText(error instanceof IOException && error.getMessage() != null
                                ? error.getMessage() : "激活未完成，请检查网络和激活码后重试");
                    });
                }
            }, "cloud-activation").start();
        });

        ScrollView scroller = new ScrollView(this);
        scroller.addView(root);
        setContentView(scroller);
    }
}
