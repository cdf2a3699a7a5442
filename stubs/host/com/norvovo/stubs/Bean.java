/*
 * Stand-in for the bean, the D3200 clip-on recorder, as the phone's Bluetooth sees it (through Robolectric's
 * Bluetooth shadows). It advertises on the phone's LE scanner (service 020cf5da, its MAC in the manufacturer data),
 * accepts the GATT link (ShadowBluetoothDevice's connection interceptor) with the control service 020cf5da (write
 * 7777, notify 8888) and the OTA service 6666 (7777), and answers each command written to 7777 with one notification
 * on 8888, computed from the command and its own small settings (battery, firmware, serial, recordings, ...).
 * Frames: phone -> bean 08 EE 00 00 00 G I L(LE16) payload S; bean -> phone 09 FF 00 00 F G I L(LE16) payload S,
 * L = whole frame, S = sum of the bytes before it. A command it does not know gets the same G I with F = 0.
 * Further parts of the device (audio, SPP, Wi-Fi, OTA, device logs) add their commands with on(G, I, handler).
 */
package com.norvovo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Bean {
    public static final String SERVICE = "020cf5da-0000-1000-8000-00805f9b34fb";
    static final UUID WRITE = UUID.fromString("00007777-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00008888-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    static final UUID OTA_CHAR = UUID.fromString("77777777-7777-7777-7777-777777777777");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One recording on the bean: its id is its start time (epoch seconds). */
    public static final class Recording {
        public final int start;
        public int durationMs;
        /** Packets (seq) where the wearer pressed the mark button. */
        public final java.util.Set<Integer> marks = new java.util.TreeSet<>();
        public Recording(int start, int durationMs) { this.start = start; this.durationMs = durationMs; }
    }

    /** The bean's own settings and state. */
    public static final class Settings {
        public String mac = "C0:FF:EE:00:32:00";
        public String name = "bean";
        public int battery = 80;
        public boolean charging;
        public String firmware = "04.45", wifiFirmware = "01.00";
        public String serial = "B3AN000000000001";
        public int totalKb = 4 * 1024 * 1024;
        public final List<Recording> recordings = new ArrayList<>();
        /** The recording in progress, or null; paused stops its clock. */
        public Recording current;
        public boolean paused;
        public boolean bound, findMy;
        /** Whether the wearer presses the button when a phone asks to bind. */
        public boolean confirmBind = true;
        /** Out of range: commands are not heard and nothing is sent. */
        public volatile boolean inRange = true;
        /** A faulty unit that proves a wrong ECDH secret in the handshake. */
        public boolean faultySecret;
    }

    /** A command handler: gets the payload, answers through reply()/push(). */
    public interface Command { void run(byte[] payload) throws Exception; }

    public final Settings settings;
    /** The recordings' sound: Opus packets, file heads, slices (BeanAudio). */
    public final BeanAudio audio;
    private final Map<Integer, Command> commands = new HashMap<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> new Thread(r, "bean-radio"));
    private volatile Link link;
    private byte[] sessionKey;
    private long clockOffsetMs;
    long since = System.currentTimeMillis();

    public Bean(Settings settings) {
        this.settings = settings;
        on(0x2E, 0x01, this::handshake);
        on(0x01, 0x01, p -> reply(1, 0x01, 0x01, info()));
        on(0x01, 0xA6, this::syncTime);
        on(0x01, 0xB8, p -> reset());
        on(0x0B, 0x87, this::bind);
        on(0x10, 0xA2, p -> { settings.findMy = p[0] == 1; reply(1, 0x10, 0xA2); });
        on(0x18, 0x82, this::recordControl);
        on(0x1B, 0x0E, this::fileList);
        on(0x1A, 0x10, this::delete);
        audio = new BeanAudio(this);
    }

    public void on(int group, int id, Command command) { commands.put(group << 8 | id, command); }

    /** Switches the bean on near the phone: it advertises on the phone's LE scanner and accepts GATT links. */
    public Bean powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(bleAddress());
        shadowOf(device).setName(settings.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> radio.execute(() -> accept(gatt)));
        BeanSpp.serve(BeanSpp.DATA, BeanSpp.COMMANDS, (spp, frame) -> radio.execute(() -> hear(frame, spp)));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advert()), -50, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    public void powerOff() throws InterruptedException {
        link = null;
        BeanSpp.stop(BeanSpp.DATA);
        audio.stop();
        radio.shutdownNow();
        radio.awaitTermination(2, TimeUnit.SECONDS);
    }

    /** The bean goes out of range: nothing more is heard or sent, and the phone's stack reports the GATT link lost. */
    public void leave() {
        settings.inRange = false;
        Link l = link;
        if (l != null) l.phone.onConnectionStateChange(l.gatt, 8, BluetoothProfile.STATE_DISCONNECTED); // 8: link timeout
    }

    /** The bean's clock (epoch ms), as the phone last set it. */
    public long clock() { return now(); }

    /** The session key both sides derived in the last handshake (HKDF-SHA256 of the ECDH secret). */
    public byte[] sessionKey() { return sessionKey; }

    /** The battery level changes: the bean pushes it (01 03). */
    public void battery(int level) {
        radio.execute(() -> { settings.battery = level; push(0, 0x01, 0x03, (byte) level, (byte) 0); });
    }

    /** The charger is plugged in or out: the bean pushes its charging state (01 04). */
    public void charging(boolean on) {
        radio.execute(() -> { settings.charging = on; push(0, 0x01, 0x04, (byte) (on ? 1 : 0), (byte) 0); });
    }

    // ---- advertisement: the BLE address is the MAC + 1 (the SDK takes the classic address as BLE - 1) ----

    private String bleAddress() {
        byte[] m = mac();
        m[5]++;
        StringBuilder s = new StringBuilder();
        for (byte b : m) s.append(s.length() == 0 ? "" : ":").append(String.format("%02X", b));
        return s.toString();
    }

    private byte[] mac() {
        byte[] m = new byte[6];
        String[] parts = settings.mac.split(":");
        for (int i = 0; i < 6; i++) m[i] = (byte) Integer.parseInt(parts[i], 16);
        return m;
    }

    private byte[] advert() {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.writeBytes(new byte[] {2, 0x01, 0x06});
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN); // 128-bit UUIDs go low byte first
        UUID u = UUID.fromString(SERVICE);
        uuid.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        a.write(17);
        a.write(0x07);
        a.writeBytes(uuid.array());
        // manufacturer data: company id (LE) + 4 bytes = the MAC, then bound flag (bit 7)
        a.writeBytes(new byte[] {8, (byte) 0xFF});
        a.writeBytes(mac());
        a.write(settings.bound ? 0x80 : 0x00);
        byte[] name = settings.name.getBytes(StandardCharsets.UTF_8);
        a.write(name.length + 1);
        a.write(0x09);
        a.writeBytes(name);
        return a.toByteArray();
    }

    // ---- the GATT link ----

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService control = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = notifying(NOTIFY, 0);
        control.addCharacteristic(notify);
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(notifying(OTA_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        shadow.addDiscoverableService(control);
        shadow.addDiscoverableService(ota);
        Link l = new Link(gatt, shadow.getGattCallback(), notify);
        shadow.setGattCallback(l);
        link = l;
        l.phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int more) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | more, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Sits between the phone's GATT and its callback: hears what the phone writes to 7777. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.phone = phone;
            this.notify = notify;
        }

        boolean up() { return link == this && !shadowOf(gatt).isClosed() && settings.inRange; }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { phone.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { phone.onDescriptorWrite(g, d, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { phone.onMtuChanged(g, mtu, status); }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicWrite(g, c, status);
            byte[] frame = c.getValue().clone();
            if (c.getUuid().equals(WRITE) && up()) radio.execute(() -> hear(frame));
            java.util.function.Function<byte[], byte[]> o = ota;
            if (c.getUuid().equals(OTA_CHAR) && o != null && up()) radio.execute(() -> { // OTA link over BLE: one answer, one notification
                byte[] r = o.apply(frame);
                if (r != null && up()) { c.setValue(r); phone.onCharacteristicChanged(g, c); }
            });
        }
    }

    // ---- frames ----

    /** The SPP link the command being answered came in on (null: BLE); its answers go back there. */
    volatile BeanSpp.Link via;

    private void hear(byte[] f, BeanSpp.Link from) {
        via = from;
        try {
            hear(f);
        } finally {
            via = null;
        }
    }

    private void hear(byte[] f) {
        int length = f.length < 10 ? -1 : (f[7] & 0xFF) | (f[8] & 0xFF) << 8;
        if (f[0] != 0x08 || (f[1] & 0xFF) != 0xEE || length != f.length || (byte) sum(f, f.length - 1) != f[f.length - 1]) return;
        int group = f[5] & 0xFF, id = f[6] & 0xFF;
        Command c = commands.get(group << 8 | id);
        try {
            Thread.sleep(10); // one connection interval on the air
            if (c == null) reply(0, group, id);
            else c.run(Arrays.copyOfRange(f, 9, f.length - 1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i] & 0xFF;
        return s;
    }

    static byte[] frame(int flag, int group, int id, byte... payload) {
        byte[] f = new byte[10 + payload.length];
        f[0] = 0x09;
        f[1] = (byte) 0xFF;
        f[4] = (byte) flag;
        f[5] = (byte) group;
        f[6] = (byte) id;
        f[7] = (byte) f.length;
        f[8] = (byte) (f.length >> 8);
        System.arraycopy(payload, 0, f, 9, payload.length);
        f[f.length - 1] = (byte) sum(f, f.length - 1);
        return f;
    }

    /** Answers the command just heard (F low nibble 1 = done). */
    void reply(int flag, int group, int id, byte... payload) {
        BeanSpp.Link spp = via;
        if (spp != null) spp.write(frame(flag, group, id, payload));
        else push(flag, group, id, payload);
    }

    /** Answers what the phone writes to the OTA characteristic (6666/7777), set by BeanOta. */
    volatile java.util.function.Function<byte[], byte[]> ota;

    /** Sends one notification on 8888, if the link is up. */
    synchronized void push(int flag, int group, int id, byte... payload) {
        Link l = link;
        if (l == null || !l.up()) return;
        l.notify.setValue(frame(flag, group, id, payload));
        l.phone.onCharacteristicChanged(l.gatt, l.notify);
    }

    private static byte[] le(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] ascii(String s, int n) { return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), n); }

    private long now() { return System.currentTimeMillis() + clockOffsetMs; }

    private int status() { return settings.current == null ? 0 : settings.paused ? 2 : 1; }

    // ---- commands ----

    /** 2E 01: the phone's P-256 key in; the bean's key and the ECDH secret (X) as proof out. */
    private void handshake(byte[] phoneKey) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair mine = g.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) mine.getPublic();
        PublicKey phone = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(phoneKey, 1, 33)), new BigInteger(1, Arrays.copyOfRange(phoneKey, 33, 65))),
                pub.getParams()));
        KeyAgreement agree = KeyAgreement.getInstance("ECDH");
        agree.init(mine.getPrivate());
        agree.doPhase(phone, true);
        byte[] secret = agree.generateSecret();
        sessionKey = hkdf(secret, new byte[] {1, 2, 3}, new byte[] {1, 2, 3});
        if (settings.faultySecret) secret[31] ^= 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4);
        out.writeBytes(unsigned32(pub.getW().getAffineX()));
        out.writeBytes(unsigned32(pub.getW().getAffineY()));
        out.writeBytes(secret);
        reply(1, 0x2E, 0x01, out.toByteArray());
    }

    private static byte[] unsigned32(BigInteger v) {
        byte[] b = v.toByteArray(), r = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, r, 32 - n, n);
        return r;
    }

    private static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return mac.doFinal(); // 32 bytes: one block
    }

    /** 01 01: 56 bytes of state; firmware 04.45 and later add the tail (TWS, ear, recording start). */
    private byte[] info() {
        ByteBuffer b = ByteBuffer.allocate(56 + 9).order(ByteOrder.LITTLE_ENDIAN);
        int usedKb = 0;
        for (Recording r : settings.recordings) usedKb += r.durationMs / 20 * 166 / 1024;
        b.put((byte) 1).put((byte) settings.battery).put((byte) (settings.charging ? 1 : 0));
        b.put(ascii(settings.firmware, 5)).put(ascii(settings.serial, 16));
        b.putInt(settings.totalKb).putInt(settings.totalKb - usedKb);
        b.put((byte) 0).put(new byte[5]).put((byte) 0).put(new byte[6]); // no charging box
        b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 0); // colour, auto-off, lights
        b.put((byte) status()).put(ascii(settings.wifiFirmware, 5));
        if (settings.firmware.compareTo("04.45") < 0) return Arrays.copyOf(b.array(), 56);
        b.put((byte) 1).put((byte) 0).putInt(settings.current == null ? 0 : settings.current.start);
        return b.array();
    }

    /** 01 A6: UTC seconds (LE32) and the time zone; the bean sets its clock. */
    private void syncTime(byte[] p) {
        long utc = ByteBuffer.wrap(p, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        clockOffsetMs = utc * 1000 - System.currentTimeMillis();
        reply(1, 0x01, 0xA6);
    }

    /** 01 B8: back to factory state: recordings, binding and find-my go. */
    private void reset() {
        settings.recordings.clear();
        settings.current = null;
        settings.bound = false;
        settings.findMy = false;
        reply(1, 0x01, 0xB8);
    }

    /** 0B 87: 01 bind / 00 unbind. A bind is taken, then the wearer confirms it with the button (0B 88). */
    private void bind(byte[] p) throws InterruptedException {
        boolean bind = p[0] == 1;
        if (!bind) settings.bound = false;
        reply(1, 0x0B, 0x87);
        if (bind && settings.confirmBind) {
            Thread.sleep(100); // the wearer presses the button
            settings.bound = true;
            push(1, 0x0B, 0x88);
        }
    }

    /** 18 82: 01 record (resume, or start a new recording) / 02 pause; answers the state it is in. */
    private void recordControl(byte[] p) {
        boolean record = p[0] == 1;
        if (record && settings.current == null) {
            settings.current = new Recording((int) (now() / 1000), 0);
            settings.paused = true;
        }
        if (settings.current != null && record == settings.paused) {
            if (record) since = System.currentTimeMillis();
            else settings.current.durationMs += (int) (System.currentTimeMillis() - since);
            settings.paused = !record;
        }
        reply(1, 0x18, 0x82, (byte) status());
    }

    int currentDuration() {
        Recording c = settings.current;
        if (c == null) return 0;
        return c.durationMs + (settings.paused ? 0 : (int) (System.currentTimeMillis() - since));
    }

    /** 1B 0E page (LE16): ten recordings a page (start, end, duration), then the recording in progress. */
    private void fileList(byte[] p) {
        int page = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
        List<Recording> all = new ArrayList<>(settings.recordings);
        all.sort((a, b) -> Integer.compare(a.start, b.start));
        List<Recording> these = all.subList(Math.min(all.size(), page * 10), Math.min(all.size(), page * 10 + 10));
        ByteBuffer b = ByteBuffer.allocate(2 + 12 * these.size() + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) these.size());
        for (Recording r : these) b.put(le(r.start, r.start + r.durationMs / 1000, r.durationMs));
        b.put(le(settings.current == null ? 0 : settings.current.start, currentDuration()));
        reply(1, 0x1B, 0x0E, b.array());
    }

    /** 1A 10 id (LE32): deletes a finished recording; an unknown one (or the one in progress) is refused. */
    private void delete(byte[] p) {
        int id = ByteBuffer.wrap(p, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        boolean gone = settings.recordings.removeIf(r -> r.start == id);
        reply(gone ? 1 : 0, 0x1A, 0x10);
    }
}
