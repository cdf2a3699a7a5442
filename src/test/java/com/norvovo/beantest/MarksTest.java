/*
 * Exercises MainActivity's archive, marks and voice-sample screens under Robolectric. Before each
 * test an activation bundle is written and a UiStore is opened on the application. Tests seed that
 * store with transcript payloads, then drive the activity only through tap() and type(). These
 * helpers walk the visible views in screen order, and screen() flattens the same walk to text for
 * order checks. Alarms, notifications, permission requests and the saved WAV file are read back
 * through Robolectric shadows, the store and the file system.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvovo.stubs.Microphone;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The archive, important marks with reminders, and voice samples through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the same application as the activity, so rows seeded here appear on screen and
     * rows the activity writes are read back here.
     */
    private UiStore store;

    @Before public void activated() throws Exception {
        Files.write(new File(app.getFilesDir(), "cloud-bundle.json").toPath(),
                ("{\"origin\":\"" + CloudSetupActivity.ORIGIN + "\"}").getBytes(StandardCharsets.UTF_8));
        store = new UiStore(app);
    }

    @Test public void archiveShowsSessionsNewestFirstWithCategory() throws Exception {
        // s2 arrives later (2 000 vs 1 000 ms), so the archive must list it first.
        store.transcript(sentence("s1", "u1", "早上好", 1000));
        store.transcript(sentence("s2", "u1", "明天开会", 2000));
        store.emotion(new JSONObject().put("session_id", "s2").put("utterance_id", "u1").put("emotion", "平静").put("tone", "温和"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "档案", 1);
        String shown = screen(activity);
        assertTrue(shown, shown.indexOf("明天开会") < shown.indexOf("早上好") && shown.contains("平静 温和"));
        // n = 1 hits s2's category label, since s2 is listed first; one tap moves it from other to
        // family in the store and on screen.
        tap(activity, "分类：其他", 1);
        assertEquals("family", store.category("s2"));
        assertTrue(screen(activity).contains("分类：家人"));
    }

    @Test public void marksRemindAndTheNotificationOpensThem() throws Exception {
        store.transcript(sentence("s1", "u7", "下午三点复诊", 1000));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        tap(activity, "重要标记", 1);
        // 0.05 minutes is 3 seconds; the field is still filled when the sentence is tapped in the
        // archive, so the new mark gets a reminder.
        type(activity, "提醒（几分钟后，可空）", "0.05");
        tap(activity, "档案", 1);
        // Tapping an archived sentence stores a mark keyed by its session and utterance ids.
        tap(activity, "下午三点复诊", 1);
        JSONObject mark = store.rows("SELECT * FROM notes").get(0);
        assertEquals("s1/u7", mark.optString("sid") + "/" + mark.optString("uid"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The scheduled alarm must trigger exactly at the due time stored with the mark.
        assertEquals(mark.optLong("due"), alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        // Completing cancels the alarm and undoing re-arms it.
        tap(activity, "完成", 1);
        assertEquals(0, alarms.getScheduledAlarms().size());
        tap(activity, "撤销完成", 1);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Cleared so the hand-typed mark below gets no alarm.
        type(activity, "提醒（几分钟后，可空）", "");
        type(activity, "标记内容", "买药");
        tap(activity, "添加重要标记", 1);
        assertTrue(screen(activity).indexOf("买药") < screen(activity).indexOf("下午三点复诊"));
        // The new mark is listed first, so the second pin button belongs to the older mark, which
        // then heads the list with the pin prefix.
        tap(activity, "置顶", 2);
        assertTrue(screen(activity).indexOf("置顶 · 下午三点复诊") < screen(activity).indexOf("买药"));
        type(activity, "标记内容", "买感冒药");
        // After pinning, the second edit button is the hand-typed mark; its text becomes the
        // content field's value.
        tap(activity, "编辑", 2);
        assertTrue(screen(activity).contains("买感冒药"));

        // Fires the one remaining alarm by hand; idling the looper lets it post its notification.
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Switching tabs first makes it visible that the notification brings the marks page back.
        tap(activity, "实时字幕", 1);
        posted.contentIntent.send();
        // The intent the notification started is delivered to the running activity through
        // newIntent.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(screen(activity).contains("置顶 · 下午三点复诊"));
        tap(activity, "删除", 1);
        // Deleting the pinned mark cancels its alarm; the hand-typed mark never had one, so none
        // remain.
        assertTrue(!screen(activity).contains("下午三点复诊") && alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void recordsAVoiceSampleFromTheMicrophone() throws Exception {
        // 1 600 16-bit samples of i × 7: 3 200 bytes, 100 ms at 16 kHz.
        ByteBuffer pcm = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 1600; i++) pcm.putShort((short) (i * 7));
        File wav = new File(app.getCacheDir(), "mic.wav");
        Files.write(wav.toPath(), wav(pcm.array()));
        // The property is set only around install() and cleared in finally, so it does not leak
        // into other tests.
        System.setProperty("phone.mic", wav.getPath());
        try {
            Microphone.install();
        } finally {
            System.clearProperty("phone.mic");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "我的", 1);
        type(activity, "样本名称", "妈妈");
        // Without the permission the first tap only requests RECORD_AUDIO; after granting, the
        // same tap starts recording.
        tap(activity, "开始录制样本", 1);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(activity, "开始录制样本", 1);
        Thread.sleep(400);
        tap(activity, "停止录制", 1);
        List<JSONObject> voices = store.rows("SELECT * FROM voices");
        // Polls up to 50 times, sleeping 100 ms after each empty result, until the sample row
        // exists.
        for (int i = 0; i < 50 && voices.isEmpty(); i++, Thread.sleep(100)) voices = store.rows("SELECT * FROM voices");
        byte[] saved = Files.readAllBytes(new File(voices.get(0).getString("path")).toPath());
        ByteBuffer header = ByteBuffer.wrap(saved).order(ByteOrder.LITTLE_ENDIAN);
        // WAV header: bytes 24 to 27 hold the sample rate, 40 to 43 the data size, which must
        // equal the file length minus 44.
        assertEquals(16_000, header.getInt(24));
        assertEquals(saved.length - 44, header.getInt(40));
        // More than one pass of the 3 200-byte source was saved, and byte i must equal source byte
        // (i − 44) mod 3 200, so the capture repeats the file from its start.
        assertTrue(saved.length > 44 + 3200);
        for (int i = 44; i < saved.length; i++) assertEquals("at " + i + " of " + saved.length, pcm.get((i - 44) % 3200), saved[i]);
        shadowOf(Looper.getMainLooper()).idle();
        // The sample list shows the name, a dot and the saved file's name.
        assertTrue(screen(activity).contains("妈妈 · " + new File(voices.get(0).getString("path")).getName()));
    }

    private static JSONObject sentence(String sid, String uid, String text, long at) throws Exception {
        return new JSONObject().put("is_final", true).put("source", "bean_live").put("session_id", sid)
                .put("utterance_id", uid).put("text", text).put("received_at_ms", at);
    }

    private static byte[] wav(byte[] pcm) {
        // A 44-byte PCM WAV header: RIFF size 36 + data, 16-byte fmt chunk, format 1, one channel,
        // 16 000 Hz, byte rate 32 000 (16 000 × 2), block align 2, 16 bits, then the data chunk.
        ByteBuffer h = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16_000).putInt(32_000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return h.array();
    }

    /** The visible views in screen order. */
    private static List<View> shown(View view, List<View> out) {
        // Depth-first with parent before children; a view that is not VISIBLE is skipped with its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static String label(View view) {
        // Non-empty text wins, then the content description, else an empty string.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    private static String screen(MainActivity activity) {
        // One label per line, so tests compare indexOf positions to check on-screen order.
        StringBuilder out = new StringBuilder();
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) out.append(label(view)).append('\n');
        return out.toString();
    }

    /** Taps the n-th visible clickable view with exactly this label. */
    private static void tap(MainActivity activity, String label, int n) {
        // n counts only clickable views whose label matches exactly, so n = 2 taps the second; the
        // looper is idled so the click's effects land before returning.
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view.isClickable() && label(view).equals(label) && --n == 0) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("nothing to tap: " + label);
    }

    private static void type(MainActivity activity, String hint, String text) {
        // A view without a hint reads as "null" through String.valueOf and is passed over.
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(text);
                return;
            }
        throw new AssertionError("no field: " + hint);
    }
}
