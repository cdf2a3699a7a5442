/*
 * Enrolls an installation with the server that CloudStandIn.start() brings up, adds the origin to
 * the returned bundle, saves it and applies it through CloudSetupActivity. It then starts
 * MainActivity and waits for the SDK's two authorization refusals in the BeanTest log, in order
 * 1002 then 8002. Two pages must each show the 8002 message. A connect through the SDK proxy must
 * then fail with error -100, followed by a disconnect, and keep no device record.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dortevex.soundcore.spplink.SoundcoreSDK;
import com.dortevex.soundcore.spplink.device.DeviceSVCImp;
import com.dortevex.soundcore.spplink.listener.SoundcoreConnectionCallback;
import com.dortevex.soundcore.spplink.model.SdkException;
import com.norvovo.stubs.CloudStandIn;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** MainActivity starts the SDK with an enrolled authorization; both results are refusals, shown, and the gate holds. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    /**
     * UUID is the same service string the bean advertises.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:06", UUID = "020cf5da-0000-1000-8000-00805f9b34fb";

    /**
     * The log is re-read on every call, so polling sees refusals as they arrive; matches keep log
     * order.
     */
    private static List<String> refusals() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeanTest"))
            if (item.msg.startsWith("sdk_state 录音豆 SDK 未授权")) out.add(item.msg);
        return out;
    }

    @Test public void startShowsBothRefusalsAndTheGateHolds() throws Exception {
        CloudStandIn.start();
        // The enroll body carries an installation id, a 40-character secret and the default
        // activation code.
        HttpURLConnection enroll = (HttpURLConnection) new URL(CloudSetupActivity.ORIGIN + "/v1/enroll").openConnection();
        enroll.setRequestMethod("POST");
        enroll.setDoOutput(true);
        try (OutputStream out = enroll.getOutputStream()) {
            out.write(new JSONObject().put("installation_id", "sdk-start-test").put("installation_secret", "s".repeat(40))
                    .put("activation_code", CloudStandIn.DEFAULT_CODE).toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject bundle;
        try (InputStream in = enroll.getInputStream()) {
            // The response body becomes the saved bundle only after the origin is added to it.
            bundle = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("origin", CloudSetupActivity.ORIGIN);
        }
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(dir, "cloud-bundle.json").toPath(), bundle.toString().getBytes(StandardCharsets.UTF_8));
        // The bundle is applied to an activity that is built but never created.
        CloudSetupActivity.apply(Robolectric.buildActivity(CloudSetupActivity.class).get());

        // setup() runs the activity through create, start and resume, which is what starts the
        // SDK.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls for up to 300 rounds of 100 ms, about 30 seconds, idling the main looper so posted
        // results get delivered, and stops as soon as two refusals are logged.
        for (int i = 0; i < 300 && refusals().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle lets UI updates posted after the second refusal run before views are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // First the offline licence (not signed with the vendor's key: 1002), then the licence server's refusal (8002).
        List<String> refusals = refusals();
        assertEquals(2, refusals.size());
        assertTrue(refusals.get(0), refusals.get(0).contains("1002"));
        assertTrue(refusals.get(1), refusals.get(1).contains("8002"));
        // Each page is opened by clicking the view whose content description is its name; exactly
        // one view must then show the 8002 text, with the page name as the failure message.
        for (String page : new String[]{"实时字幕", "我的"}) {
            View screen = controller.get().getWindow().getDecorView();
            ArrayList<View> found = new ArrayList<>();
            screen.findViewsWithText(found, page, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.get(0).performClick();
            found.clear();
            screen.findViewsWithText(found, "录音豆 SDK 未授权：8002", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(page, 1, found.size());
        }

        List<String> heard = new ArrayList<>();
        SoundcoreSDK.Companion.getProxy().connect(MAC, UUID, new SoundcoreConnectionCallback() {
            @Override public void onConnected(String mac, String name) { heard.add("connected"); }
            @Override public void onDisconnected(String mac, Integer code, String message) { heard.add("disconnected"); }
            @Override public void onError(String mac, SdkException error) { heard.add("error " + error.getCode()); }
        });
        // This is checked right after connect with no looper idle, so both callbacks must already
        // have fired in this order.
        assertEquals(List.of("error -100", "disconnected"), heard);
        assertNull(DeviceSVCImp.Companion.getINSTANCE().peekDevice(MAC));
        // Tears down the activity so its lifecycle ends inside the test.
        controller.pause().stop().destroy();
    }
}
