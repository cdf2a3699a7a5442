package com.norvovo.beantest;

import static com.norvovo.beantest.LiveTranscriberTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.CheckBox;

import com.dortevex.soundcore.spplink.device.DeviceSVCImp;
import com.dortevex.soundcore.spplink.device.SoundcoreDevice;
import com.dortevex.soundcore.spplink.model.BleDeviceModel;
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener;
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult;
import com.norvovo.stubs.Bean;
import com.norvovo.stubs.BeanSpp;
import com.norvovo.stubs.CloudStandIn;
import com.norvovo.stubs.KeyStoreStandIn;
import com.norvovo.stubs.OpusCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The bean's audio and the packet check through MainActivity. The SDK refuses here (licence), so the job begins behind the check (README section
 * 6), as the SDK's device tests do: the recording bean stand-in is found by the device-level scan, taken through
 * DeviceSVCImp.getDevice, connected and asked for its info; from there on it is the app's own path (its business
 * callback starts realtime audio, packet log, LiveTranscriber, AudioSink, the cloud, the caption, the verify action).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeanSpp.class)
public class BeanAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void beanAudioComesBackAsACaptionAndTheVerifyActionDecodesItsLog() throws Exception {
        CloudStandIn.start();
        KeyStoreStandIn.install();
        OpusCodec.install();
        View setup = Robolectric.buildActivity(CloudSetupActivity.class).setup().get().getWindow().getDecorView();
        CloudJobsTest.field(setup, "设备激活码").setText(CloudStandIn.DEFAULT_CODE);
        ((CheckBox) CloudJobsTest.find(setup, "我已阅读下方说明")).setChecked(true);
        CloudJobsTest.find(setup, "激活并开始使用").performClick();
        until(() -> new File(app.getFilesDir(), "backend-config.json").exists());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        until(() -> logged("live_transcriber READY") && logged("remote_caption_ready"));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        Bean.Settings settings = new Bean.Settings();
        Bean.Recording recording = settings.current = new Bean.Recording((int) (System.currentTimeMillis() / 1000), 0);
        Bean bean = new Bean(settings).powerOn();
        List<BleDeviceModel> found = new CopyOnWriteArrayList<>();
        SoundcoreDevice.Companion.search(true, true, new ArrayList<>(), new OnReceiveScanResult() {
            @Override public void onScanSuccess(BleDeviceModel model) { found.add(model); }
            @Override public void onScanError(int code) { }
        });
        until(() -> !found.isEmpty());
        SoundcoreDevice.Companion.stopSearch();
        SoundcoreDevice device = DeviceSVCImp.Companion.getDevice(found.get(0).getMacAddress(), found.get(0).getUuid());
        device.connect(new OnSppConnectStateChangeListener() {
            @Override public void onSppConnected(String mac, String name) { device.getDeviceInfo(); }
            @Override public void onSppDisconnected(String mac, Integer code, String message) { }
        });
        until(() -> logged("live_transcriber SESSION"));
        Thread.sleep(1500);
        bean.audio.stopRecording(); // the wearer stops: the rest, the file's end, the transfer goes idle

        // Every packet reached the log and, decoded (48 kHz stereo), the cloud in 0.2 s chunks whose sequence and
        // start_sample it checks before it describes the session.
        int packets = recording.durationMs / 20;
        String caption = String.format(Locale.ROOT, "收到录音豆音频 %.1f 秒（48000 Hz，2 声道，%d 块", packets * 0.02, packets / 10 + 1);
        until(() -> !CloudJobsTest.all(screen, caption).isEmpty());
        assertEquals(8 + packets * (8 + 4 + 4 + 2 + 4 + 160L), new File(app.getFilesDir(), "bean-packets.bin").length());
        until(() -> read("transcripts.jsonl").contains("\"device_sn\":\"" + settings.serial.toLowerCase(Locale.ROOT) + "\"")); // as the SDK reads it

        CloudJobsTest.find(screen, "校验录音包").performClick();
        until(() -> !CloudJobsTest.all(screen, "decoded packets=" + packets + " ").isEmpty());
        assertEquals(44 + packets * 3840L, new File(app.getFilesDir(), "decoded-" + recording.start + ".wav").length());
        controller.pause().stop().destroy();
        // The destroyed screen starts no stream: a new recording's device info leaves its closed packet log alone.
        bean.audio.newRecording();
        device.getDeviceInfo();
        Thread.sleep(1500);
        assertFalse(logged("packet_log_error"));
        device.disconnect();
        device.shutdownBluetoothThreadManager();
        bean.powerOff();
    }

    private String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException error) {
            return "";
        }
    }

    private static boolean logged(String prefix) {
        return ShadowLog.getLogsForTag("BeanTest").stream().anyMatch(item -> item.msg.startsWith(prefix));
    }
}
