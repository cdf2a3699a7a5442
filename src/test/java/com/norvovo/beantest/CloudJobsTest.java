/*
 * Runs the app's cloud jobs end to end against the server started by CloudStandIn: activation on
 * the setup screen, then captions, alerts, analysis and reply options on MainActivity, and the
 * ReplyClient library on its own. The tests check what the screens show, the files written to the
 * app's files directory, UiStore rows, the vibrator and text-to-speech shadows, and the "BeanTest"
 * log lines that the app writes. Network work runs on real threads while the main looper is
 * Robolectric's, so until and idle sleep in 50 ms steps and advance the main looper by the same
 * amount each time. field, all and find are shared with other tests in this package.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.replyfeature.ReplyClient;
import com.norvovo.stubs.CloudStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The cloud jobs and the reply library from the app's start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    /**
     * A fresh cloud server before each test.
     */
    @Before public void startCloud() { cloud = CloudStandIn.start(); }

    @Test public void activationChecksConsentCodeAndStoresTheBundle() throws Exception {
        CloudSetupActivity setup = Robolectric.buildActivity(CloudSetupActivity.class).setup().get();
        View screen = setup.getWindow().getDecorView();
        EditText code = field(screen, "设备激活码");
        // Before consent, a click only shows the consent message.
        find(screen, "激活并开始使用").performClick();
        assertNotNull(find(screen, "请先阅读云端音频处理说明并确认。"));
        ((CheckBox) find(screen, "我已阅读下方说明")).setChecked(true);
        find(screen, "激活并开始使用").performClick();
        // With consent but an empty code, the error is put on the code field itself.
        assertEquals("请输入激活码", code.getError().toString());
        code.setText("NOT-A-CODE");
        find(screen, "激活并开始使用").performClick();
        // The invalid code is refused only after a network round trip, and it must leave no bundle
        // on disk.
        until(() -> !all(screen, "激活码无效或设备已停用").isEmpty());
        assertFalse(new File(app.getFilesDir(), "cloud-bundle.json").exists());
        code.setText(CloudStandIn.DEFAULT_CODE);
        find(screen, "激活并开始使用").performClick();
        // A valid code finishes the setup screen and starts MainActivity.
        until(setup::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // The activation bundle is split into one configuration file per feature; a token of at
        // least 24 characters meets the length the clients' token check needs.
        assertTrue(read("backend-config.json").getString("write_token").length() >= 24);
        assertEquals("https://voice-cloud.example", read("reply-config.json").getString("gateway_url"));
        assertTrue(read("analysis-config.json").getString("control_token").length() >= 24);
        assertNotNull(read("sdk-auth.json").getString("license_signature"));
        assertTrue(CloudSetupActivity.cachedSdkValid(setup));
    }

    @Test public void privacyButtonOpensThePage() {
        CloudSetupActivity setup = Robolectric.buildActivity(CloudSetupActivity.class).setup().get();
        find(setup.getWindow().getDecorView(), "查看隐私与使用说明").performClick();
        Intent view = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://voice-cloud.example/privacy.html", view.getDataString());
    }

    @Test public void staleSdkAuthorizationIsRefreshedAtStart() throws Exception {
        activate();
        JSONObject bundle = read("cloud-bundle.json");
        String old = bundle.getJSONObject("sdk_auth").getString("token");
        // An expiry time of 1 is long past, so the cached SDK authorisation counts as stale at the
        // next start.
        bundle.getJSONObject("sdk_auth").put("license_json", new JSONObject().put("license_expire_time", 1).toString());
        Files.write(new File(app.getFilesDir(), "cloud-bundle.json").toPath(), bundle.toString().getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity refreshes the stale authorisation; wait until the cached copy is
        // valid again.
        until(() -> CloudSetupActivity.cachedSdkValid(controller.get()));
        JSONObject refreshed = read("sdk-auth.json");
        assertNotEquals(old, refreshed.getString("token"));
        // The new authorisation is written both to sdk-auth.json and into the bundle's sdk_auth
        // entry.
        assertEquals(refreshed.toString(), read("cloud-bundle.json").getJSONObject("sdk_auth").toString());
        controller.pause().stop().destroy();
    }

    @Test public void spokenSentenceBecomesCaptionStoredSentenceAndLine() throws Exception {
        ActivityController<MainActivity> controller = open();
        View screen = controller.get().getWindow().getDecorView();
        cloud.say("下午三点在二楼开会");
        until(() -> !all(screen, "下午三点在二楼开会").isEmpty());
        try (UiStore store = new UiStore(app)) {
            // Exactly one stored sentence, so the caption is not saved twice.
            assertEquals(1, store.rows("SELECT * FROM sentences WHERE text=?", "下午三点在二楼开会").size());
        }
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "transcripts.jsonl").toPath()),
                StandardCharsets.UTF_8).contains("下午三点在二楼开会"));
        controller.pause().stop().destroy();
        // When the cloud is not the producer (no audio upload), finals also go to the local receiver.
        Files.write(new File(app.getFilesDir(), "backend-config.json").toPath(), "{\"enabled\":false}".getBytes(StandardCharsets.UTF_8));
        // start, not open, so no new activation runs and the backend-config.json edited above
        // stays in place.
        controller = start();
        cloud.say("车停在东门");
        // With audio upload disabled, the final transcript must reach the cloud's receiver.
        until(() -> cloud.received().stream().anyMatch(item -> "车停在东门".equals(item.optString("text"))));
        controller.pause().stop().destroy();
    }

    @Test public void spokenNameRaisesKeywordAlert() throws Exception {
        ActivityController<MainActivity> controller = open();
        View screen = controller.get().getWindow().getDecorView();
        find(screen, "提醒").performClick();
        ((EditText) find(screen, "姓名关键词")).setText("张伟");
        find(screen, "日常提醒开关").performClick();
        cloud.say("张伟，你的快递到了");
        until(() -> !all(screen, "听到了 「张伟」").isEmpty());
        // A vibration was made: the shadow kept attributes from the last one.
        assertNotNull(shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).getVibrationAttributesFromLastVibration());
        controller.pause().stop().destroy();
    }

    @Test public void warningWordAlertsAndEmotionIsShownAndStored() throws Exception {
        ActivityController<MainActivity> controller = open();
        View screen = controller.get().getWindow().getDecorView();
        find(screen, "提醒").performClick();
        cloud.say("小心！后面有车");
        // One sentence must raise both the warning alert and the emotion estimate.
        until(() -> !all(screen, "听到警示：“小心”").isEmpty() && !all(screen, "情绪估计：生气 / 急躁").isEmpty());
        assertNotNull(shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).getVibrationAttributesFromLastVibration());
        try (UiStore store = new UiStore(app)) {
            // The emotion is stored after the sentence row, so the query is repeated until it
            // appears.
            until(() -> !store.rows("SELECT * FROM sentences WHERE text=? AND emotion='angry'", "小心！后面有车").isEmpty());
        }
        controller.pause().stop().destroy();
    }

    @Test public void repliesOfferFourOptionsAndSpeakTheChosenOne() throws Exception {
        // Makes the language available so that text-to-speech reports success and the screen can
        // speak a chosen option.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        ActivityController<MainActivity> controller = open();
        View screen = controller.get().getWindow().getDecorView();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not call the init listener by itself, so success is delivered by hand.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        find(screen, "回应").performClick();
        find(screen, "及时回应开关").performClick();
        until(() -> logged("reply_feed_ready") >= 2); // the combined feed and the text feed
        idle(1000);
        cloud.say("明天一起吃饭吗？");
        // The confirm option echoes the sentence without its question mark.
        until(() -> !all(screen, "你是说“明天一起吃饭吗”吗？（确认）").isEmpty());
        // The text feed and the combined feed race: the tone-aware set is shown at once or offered behind a button,
        // and a late text-feed status may replace the state line, so the log tells which set is on screen.
        until(() -> !all(screen, "查看结合语气的候选").isEmpty() || logged("reply_options", "combined=true") > 0);
        if (logged("reply_options", "combined=true") == 0) { // the button, not the state line that names it
            all(screen, "查看结合语气的候选").stream().filter(view -> view instanceof Button).findFirst().get().performClick();
        }
        assertEquals(1, logged("reply_options", "combined=true"));
        // Options are found by the full-width opening parenthesis of their tone; only visible
        // buttons count, since state lines may contain it too.
        List<View> options = all(screen, "（");
        options.removeIf(view -> !(view instanceof Button) || view.getVisibility() != View.VISIBLE);
        assertEquals(4, options.size());
        options.get(1).performClick();
        // The spoken text is the chosen option without its parenthesised tone.
        assertEquals("抱歉，这次不太方便", shadowOf(speech).getLastSpokenText());
        controller.pause().stop().destroy();
    }

    @Test public void replyClientGivesFourOptionsOnTheMainThread() {
        List<Object> results = new ArrayList<>();
        ReplyClient client = new ReplyClient(CloudStandIn.DEFAULT_CHAT_KEY);
        client.generate("周末去爬山吗", new ReplyClient.Callback() {
            @Override public void onSuccess(JSONObject result) {
                // A callback off the main thread records a string instead, so the assertion below
                // fails with a readable value.
                results.add(Looper.myLooper() == Looper.getMainLooper() ? result.optJSONArray("options") : "off main");
            }
            @Override public void onError(String message, int statusCode) { results.add(message); }
        });
        until(() -> !results.isEmpty());
        // Four options in a fixed order, with the confirm option quoting the input text.
        assertEquals("[\"好的，没问题（同意）\",\"抱歉，这次不太方便（婉拒）\",\"你是说“周末去爬山吗”吗？（确认）\",\"我想一想再回复你（保留）\"]",
                results.get(0).toString());
        client.close();
        ReplyClient refused = new ReplyClient("sk-not-issued");
        refused.generate("周末去爬山吗", new ReplyClient.Callback() {
            @Override public void onSuccess(JSONObject result) { results.add(result); }
            @Override public void onError(String message, int statusCode) { results.add(statusCode + " " + message); }
        });
        until(() -> results.size() == 2);
        // The key the cloud did not issue is refused with status 401, passed both in the message
        // and as statusCode.
        assertEquals("401 DeepSeek 拒绝 API Key（HTTP 401）", results.get(1));
        refused.close();
    }

    /** Activates through the setup screen as a user would. */
    private void activate() {
        CloudSetupActivity setup = Robolectric.buildActivity(CloudSetupActivity.class).setup().get();
        View screen = setup.getWindow().getDecorView();
        (field(screen, "设备激活码")).setText(CloudStandIn.DEFAULT_CODE);
        ((CheckBox) find(screen, "我已阅读下方说明")).setChecked(true);
        find(screen, "激活并开始使用").performClick();
        until(setup::isFinishing);
    }

    private ActivityController<MainActivity> open() {
        activate();
        return start();
    }

    /** Opens the main screen and waits until its caption feed is connected, and a moment more for the analysis feeds. */
    private static ActivityController<MainActivity> start() {
        // Counting ready lines first makes the wait below need a new one, not one left by a screen
        // opened earlier in the same test.
        int before = logged("remote_caption_ready");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> logged("remote_caption_ready") > before);
        idle(1000);
        return controller;
    }

    private static int logged(String event) { return logged(event, ""); }

    /**
     * The space after the event name keeps one event from matching another that begins with the
     * same words; an empty detail matches every line.
     */
    private static int logged(String event, String detail) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeanTest"))
            if (item.msg.startsWith(event + " ") && item.msg.contains(detail)) count++;
        return count;
    }

    private JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8));
    }

    /** Lets real time pass for the network threads while the main looper keeps up. */
    private static void idle(long ms) {
        // Steps of 50 ms, so a span that is not a multiple of 50 is rounded up: idle(1000) runs 20
        // steps.
        for (long done = 0; done < ms; done += 50) {
            try { Thread.sleep(50); } catch (InterruptedException error) { throw new AssertionError(error); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void until(BooleanSupplier condition) {
        // Waits up to 300 × 50 ms = 15 s, then checks once more so a timeout fails with "timed
        // out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) idle(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static EditText field(View root, String hint) {
        // Searches depth first by hint and returns the first match; it gives null when no field
        // has the hint.
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((android.view.ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    static ArrayList<View> all(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        // Also matches content descriptions, unlike the text-only lookup in CloudClientRulesTest.
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    static View find(View root, String text) {
        ArrayList<View> out = all(root, text);
        if (out.isEmpty()) throw new AssertionError("not on screen: " + text);
        return out.get(0);
    }
}
