/*
 * Stand-in for the phone's screen and fingers. It opens the app's LAUNCHER activity under Robolectric (the app's host
 * here), reads typed commands on standard input and answers with the screen as text. It also plays the phone's parts
 * that Robolectric leaves open: it completes the speech engine's init (Chinese available) and prints each text the app
 * speaks, fires due alarms, shows posted notifications, answers permission requests and prints intents for other apps.
 * With `bean` the wearer switches on a recording bean (stand-in), which the phone takes behind the licence check.
 * Commands: screen | tap <label> [n] | type <hint> <text> | back | wait <ms> | say <text> | allow | deny |
 * notifications | open <n> | bean [wav] | quit
 */
package com.norvovo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.soundcore.spplink.device.DeviceSVCImp;
import com.dortevex.soundcore.spplink.device.SoundcoreDevice;
import com.dortevex.soundcore.spplink.model.BleDeviceModel;
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener;
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeanSpp.class)
public class Phone {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<TextToSpeech> inited = new ArrayList<>();
    private int spoken;
    private String[] asked;
    private Bean bean;
    private SoundcoreDevice beanDevice;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        CloudStandIn.start();
        Microphone.install();
        KeyStoreStandIn.install();
        OpusCodec.install();
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo main = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launch(launcher.setClassName(app, main.activityInfo.name));
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println(screen());
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "quit": while (!stack.isEmpty()) stack.pop().pause().stop().destroy(); return;
                    case "screen": case "": break;
                    case "tap": tap(rest); break;
                    case "type": type(rest); break;
                    case "back": top().onBackPressed(); break;
                    case "wait": pass(Long.parseLong(rest)); break;
                    case "say": CloudStandIn.start().say(rest); pass(1500); break;
                    case "allow": case "deny": answer(words[0].equals("allow")); break;
                    case "notifications": break;
                    case "open": open(Integer.parseInt(rest)); break;
                    case "bean": bean(rest); break;
                    default: System.out.println("? commands: screen, tap, type, back, wait, say, allow, deny, notifications, open, bean, quit");
                }
                settle();
            } catch (Exception error) {
                System.out.println("! " + error);
            }
            System.out.println(screen());
        }
    }

    private Activity top() { return stack.peek().get(); }

    private void launch(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        // Unlike Android, where FLAG_ACTIVITY_SINGLE_TOP reuses an instance only when it is
        // already on top, a matching instance anywhere in this stack is reused here, and every
        // activity above it is destroyed first, as CLEAR_TOP with SINGLE_TOP would do on a phone.
        for (ActivityController<? extends Activity> c : stack) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                while (stack.peek() != c) stack.pop().pause().stop().destroy();
                c.newIntent(intent);
                return;
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) stack.peek().pause().stop();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Runs what the main thread has, starts the activities asked for and closes the finished ones. */
    private void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Unlike Android, which resolves an intent that has no component to whatever
                // activities match it, such an intent is only printed here, even when the app
                // itself declares a matching activity; only intents naming one of the app's own
                // classes are launched.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    launch(next);
                    changed = true;
                } else System.out.println("opens: " + next.getAction() + " " + next.getDataString());
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                changed = true;
            }
            if (!changed) break;
        }
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech != null && shadowOf(speech).getOnInitListener() != null && !inited.contains(speech)) {
            inited.add(speech);
            // The engine's init is reported as SUCCESS at once and only once per instance, since
            // the list `inited` records each one; a phone reports it later and may report ERROR.
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (speech != null) {
            List<String> said = shadowOf(speech).getSpokenTextList();
            for (; spoken < said.size(); spoken++) System.out.println("speaks: " + said.get(spoken));
        }
        String[] requested = shadowOf(top()).getLastRequestedPermission() == null ? null : shadowOf(top()).getLastRequestedPermission().requestedPermissions;
        if (requested != null && requested != asked) {
            asked = requested;
            System.out.println("asks permission: " + String.join(", ", requested) + " (allow | deny)");
        }
    }

    private void answer(boolean allow) {
        if (asked == null) return;
        int[] results = new int[asked.length];
        // Allow grants every permission of the last request at once, so `results` keeps its zeros,
        // which is PERMISSION_GRANTED. A phone's dialog may grant some and deny others.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        else java.util.Arrays.fill(results, -1);
        top().onRequestPermissionsResult(shadowOf(top()).getLastRequestedPermission().requestCode, asked, results);
    }

    /** Lets real time pass while the phone's clock and main thread keep up, firing alarms that fall due. */
    private void pass(long ms) throws InterruptedException {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (long done = 0; done < ms; done += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.operation != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.cancel(alarm.operation);
                    try { alarm.operation.send(); } catch (Exception error) { System.out.println("! alarm " + error); }
                }
            }
            settle();
        }
    }

    /**
     * bean [wav]: the wearer switches on a bean that is recording (its sound: the 16 kHz WAV file, else -Dbean.wav or a
     * tone); bean again: the wearer stops recording. The phone takes the bean behind the licence check as the device
     * tests do (device-level scan, DeviceSVCImp.getDevice, connect, device info); the app's callback goes on from there.
     */
    private void bean(String wav) {
        if (bean != null) {
            bean.audio.stopRecording();
            return;
        }
        if (!wav.isEmpty()) System.setProperty("bean.wav", wav);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        Bean.Settings settings = new Bean.Settings();
        settings.current = new Bean.Recording((int) (System.currentTimeMillis() / 1000), 0);
        bean = new Bean(settings).powerOn();
        SoundcoreDevice.Companion.search(true, true, new ArrayList<>(), new OnReceiveScanResult() {
            @Override public void onScanSuccess(BleDeviceModel found) {
                if (beanDevice != null) return;
                SoundcoreDevice device = beanDevice = DeviceSVCImp.Companion.getDevice(found.getMacAddress(), found.getUuid());
                SoundcoreDevice.Companion.stopSearch();
                device.connect(new OnSppConnectStateChangeListener() {
                    @Override public void onSppConnected(String mac, String name) { device.getDeviceInfo(); }
                    @Override public void onSppDisconnected(String mac, Integer code, String message) { }
                });
            }
            @Override public void onScanError(int code) { if (beanDevice == null) System.out.println("! bean not found: " + code); }
        });
    }

    private StatusBarNotification[] posted() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getActiveNotifications();
    }

    private void open(int index) throws Exception {
        StatusBarNotification item = posted()[index - 1];
        item.getNotification().contentIntent.send();
        // Android cancels a FLAG_AUTO_CANCEL notification itself when the user taps it, but
        // sending the content intent here does not, so the stub cancels it by hand.
        if ((item.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0)
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(item.getId());
    }

    private List<View> shown() {
        List<View> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    private void tap(String rest) {
        String[] parts = rest.split("\\s+");
        int n = 1;
        String wanted = rest;
        if (parts.length > 1 && parts[parts.length - 1].matches("\\d+")) {
            n = Integer.parseInt(parts[parts.length - 1]);
            wanted = rest.substring(0, rest.lastIndexOf(' '));
        }
        for (boolean exact : new boolean[]{true, false})
            for (View view : shown())
                if (view.isClickable() && (exact ? label(view).equals(wanted) || wanted.equals(String.valueOf(view.getContentDescription()))
                        : label(view).contains(wanted)))
                    if (--n == 0) { view.performClick(); return; }
        System.out.println("! nothing to tap: " + rest);
    }

    private void type(String rest) {
        for (View view : shown()) {
            if (!(view instanceof EditText)) continue;
            CharSequence hint = ((EditText) view).getHint();
            if (hint != null && rest.startsWith(hint.toString())) {
                ((EditText) view).setText(rest.substring(hint.length()).trim());
                return;
            }
        }
        System.out.println("! no field: " + rest);
    }

    private String screen() {
        StringBuilder out = new StringBuilder("==== " + top().getClass().getSimpleName() + " ====\n");
        for (View view : shown()) {
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                out.append("[").append(field.getHint()).append(": ").append(field.getText())
                        .append(field.getError() == null ? "" : " ! " + field.getError()).append("]\n");
            } else if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(label(view)).append("\n");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                boolean button = view.isClickable() && view instanceof android.widget.Button;
                out.append(button ? "<" : "").append(label(view)).append(button ? (view.isEnabled() ? ">" : "> (disabled)") : "").append("\n");
            } else if (view.isClickable() && view.getContentDescription() != null) {
                out.append("(").append(view.getContentDescription()).append(") ");
                if (!(view.getParent() instanceof ViewGroup) || ((ViewGroup) view.getParent()).indexOfChild(view) == ((ViewGroup) view.getParent()).getChildCount() - 1) out.append("\n");
            }
        }
        StatusBarNotification[] notes = posted();
        for (int i = 0; i < notes.length; i++)
            out.append("notification ").append(i + 1).append(": ").append(notes[i].getNotification().extras.getCharSequence("android.title"))
                    .append(" · ").append(notes[i].getNotification().extras.getCharSequence("android.text")).append("\n");
        return out.toString();
    }
}
