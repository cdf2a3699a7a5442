/*
 * Drives MainActivity under Robolectric through the daily keyword alert. It sets a name keyword
 * and turns on the switch on the alerts page, runs the text-only test, checks for a vibration and
 * follows the link to the system sound settings. A final caption is then pushed into the
 * activity's private caption callback, reached by reflection, and must raise a visible notice and
 * a fresh vibration. The second test shows temporary keywords and the switch state surviving
 * recreate() but not a new launch. Each activity comes from open(), which writes an activation
 * bundle first so MainActivity stays on its main screen.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

/** Keyword alerts on the main screen's alerts page: text test, caption, temporary keywords. */
@RunWith(RobolectricTestRunner.class)
public class DailyAlertTest {
    @Test public void nameHeardVibratesAndShowsNotice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        View screen = alertsPage(activity);
        ((EditText) find(screen, "姓名关键词")).setText("张伟");
        Switch toggle = (Switch) find(screen, "日常提醒开关");
        // A single click must leave the switch checked; the rest of the test needs alerts on.
        toggle.performClick();
        assertTrue(toggle.isChecked());
        // find() only descends into visible children, so the test input below is looked up after
        // this click.
        find(screen, "没有录音豆？用文字测试").performClick();
        ((EditText) find(screen, "测试识别文字")).setText("张伟，请到三号窗口");
        find(screen, "测试这句话").performClick();
        assertNotNull(find(screen, "文字测试命中 「张伟」"));
        // A non-null attribute set from the last vibration shows that the matched sentence made
        // the phone vibrate.
        ShadowVibrator vibrator = shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());
        assertNotNull(vibrator.getVibrationAttributesFromLastVibration());
        find(screen, "打开声音与振动设置").performClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A final bean_live caption, handed on as the caption feed hands it to MainActivity.
        ShadowVibrator.reset();
        TextView notice = (TextView) field(activity, "notice");
        assertEquals(View.GONE, notice.getVisibility());
        // Reaches the activity's feed field and, inside it, the Consumer that receives caption
        // payloads.
        @SuppressWarnings("unchecked") Consumer<JSONObject> captions =
                (Consumer<JSONObject>) field(field(activity, "feed"), "transcripts");
        captions.accept(new JSONObject().put("source", "bean_live").put("is_final", true)
                .put("session_id", "s1").put("utterance_id", "u1").put("text", "张伟你过来一下"));
        // Runs whatever the caption queued on the main thread before the notice is checked.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("日常提醒 · 听到了 「张伟」", notice.getText().toString());
        assertEquals(2, all(screen, "听到了 「张伟」").size()); // the notice and the panel's last match
        assertNotNull(vibrator.getVibrationAttributesFromLastVibration());
        controller.pause().stop().destroy();
    }

    @Test public void temporaryKeywordsLastUntilRelaunch() throws Exception {
        ActivityController<MainActivity> controller = open();
        View screen = alertsPage(controller.get());
        ((EditText) find(screen, "临时关键词1")).setText("三十号");
        find(screen, "日常提醒开关").performClick();
        controller.recreate();
        screen = alertsPage(controller.get());
        assertEquals("三十号", ((EditText) find(screen, "临时关键词1")).getText().toString());
        assertTrue(((Switch) find(screen, "日常提醒开关")).isChecked());
        controller.pause().stop().destroy();
        // A brand-new launch after destroy() must show an empty keyword and the switch off, so
        // these values do not outlive the activity.
        screen = alertsPage(open().get());
        assertEquals("", ((EditText) find(screen, "临时关键词1")).getText().toString());
        assertFalse(((Switch) find(screen, "日常提醒开关")).isChecked());
    }

    /**
     * Without cloud-bundle.json MainActivity leaves for setup; setup() then drives the new
     * activity up to resumed.
     */
    private static ActivityController<MainActivity> open() throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cloud-bundle.json").toPath(),
                ("{\"origin\":\"" + CloudSetupActivity.ORIGIN + "\"}").getBytes(StandardCharsets.UTF_8));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Clicks the alerts tab by its label and returns the whole window's decor view for later
     * lookups.
     */
    private static View alertsPage(MainActivity activity) {
        View screen = activity.getWindow().getDecorView();
        find(screen, "提醒").performClick();
        return screen;
    }

    private static ArrayList<View> all(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        // Matches text or content description as a case-insensitive substring, so one search can
        // return several views.
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    private static View find(View root, String text) {
        ArrayList<View> out = all(root, text);
        // Fails with the missing text instead of returning null; otherwise the first match in
        // traversal order wins.
        if (out.isEmpty()) throw new AssertionError("not on screen: " + text);
        return out.get(0);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at inherited fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
