/*
 * Stand-in for the bean's recordings as sound and their transfer: each recording is a run of 20 ms Opus packets
 * (160 bytes, CBR 64 kb/s, 16 kHz mono) encoded with concentus from a WAV file that the user gives
 * (-Dbean.wav=path, 16 kHz PCM16, mono or stereo) or, with none, from a generated tone. Packet i of a recording is
 * the encoded sound's packet (start + i) mod its length, so each recording sounds different.
 * Each recording has its own file key and nonce, made once.
 * Commands: 1A 0F (opens the BT channel: SPP data link), 1A 11 (stops sending), 1A 07 [offset LE32][file id LE32]
 * [mode] -> the file head (file key wrapped under the session key: AES-256-CTR, IV = session nonce, of
 * "soundcored3200" + key), then 1A 08 slices of 166-byte records [seq LE32][flag: bit0 mark][AES-256-CTR(file key,
 * nonce[0..11] + BE32(seq * 10)) of the packet][0], from record offset / 166; mode 0 (a finished recording) ends with
 * 1A 0A, mode 1 (the recording in progress) goes on as it grows, and on newRecording() sends the rest and then 1A 06
 * with the new file, or on stopRecording() with 1A 0A. Answers go back on the link the command came on (SPP or BLE).
 */
package com.norvovo.stubs;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BeanAudio {
    static final int RATE = 16_000, FRAME = 320, PACKET = 160, RECORD = 166;
    private static List<byte[]> sound;

    private final Bean bean;
    private final SecureRandom random = new SecureRandom();
    private volatile Stream stream;
    /** The wearer walks out of range once this many records of a file were sent (-1: never). */
    public volatile int leaveAfter = -1;
    private final java.util.Map<Integer, byte[][]> keys = new java.util.concurrent.ConcurrentHashMap<>();

    BeanAudio(Bean bean) {
        this.bean = bean;
        bean.on(0x1A, 0x0F, p -> bean.reply(1, 0x1A, 0x0F));
        bean.on(0x1A, 0x11, p -> { stop(); bean.reply(1, 0x1A, 0x11); });
        bean.on(0x1A, 0x07, this::head);
    }

    /** The packets of a recording (as many as it holds now). */
    public List<byte[]> packets(Bean.Recording r) {
        int n = r == bean.settings.current ? bean.currentDuration() / 20 : r.durationMs / 20;
        return packets(r, n);
    }

    private static List<byte[]> packets(Bean.Recording r, int n) {
        List<byte[]> all = sound(), out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(all.get(Math.floorMod(r.start + i, all.size())));
        return out;
    }

    /** The wearer starts a new recording: the one in progress is kept, and a stream of it ends with 1A 06. */
    public Bean.Recording newRecording() {
        Bean.Settings s = bean.settings;
        synchronized (this) {
            Bean.Recording old = s.current;
            if (old != null) {
                old.durationMs = bean.currentDuration() / 20 * 20;
                s.recordings.add(old);
            }
            s.current = new Bean.Recording(Math.max((int) (bean.clock() / 1000), old == null ? 0 : old.start + 1), 0);
            s.paused = false;
            bean.since = System.currentTimeMillis();
            if (stream == null || !stream.realtime) bean.push(1, 0x1A, 0x06, started(s.current));
            return s.current;
        }
    }

    /** The wearer stops recording: it is kept, the bean reports 18 82 stop, and a realtime stream of it ends with 1A 0A. */
    public synchronized void stopRecording() {
        Bean.Recording old = bean.settings.current;
        if (old == null) return;
        old.durationMs = bean.currentDuration() / 20 * 20;
        bean.settings.recordings.add(old);
        bean.settings.current = null;
        bean.push(1, 0x18, 0x82, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(old.durationMs).array());
    }

    void stop() {
        Stream s = stream;
        if (s != null) s.stopped = true;
        stream = null;
    }

    private static byte[] started(Bean.Recording r) {
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putInt(r.start).putInt(0).put((byte) 0).array();
    }

    /** 1A 07: the file head, then the file's records on their own thread. */
    private void head(byte[] p) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int offset = in.getInt(), id = in.getInt();
        boolean realtime = p[8] == 1;
        Bean.Recording r = null;
        synchronized (this) {
            Bean.Recording c = bean.settings.current;
            if (realtime && c != null && c.start == id) r = c;
            for (Bean.Recording f : bean.settings.recordings) if (!realtime && f.start == id) r = f;
        }
        int count = r == null ? 0 : packets(r).size(), from = offset / RECORD;
        int code = r == null ? 1 : !realtime && from >= count ? 3 : 0;
        byte[][] fileKey = keys.computeIfAbsent(id, k -> new byte[][] {bytes(32), bytes(16)}); // made with the recording
        byte[] key = fileKey[0], nonce = fileKey[1], sessionNonce = bytes(16);
        byte[] wrapped = ctr(bean.sessionKey(), sessionNonce,
                concat("soundcored3200".getBytes(StandardCharsets.US_ASCII), key));
        ByteBuffer h = ByteBuffer.allocate(87).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(id).putInt(count * RECORD).put(nonce).put(wrapped).put(sessionNonce).put((byte) code);
        stop();
        bean.reply(1, 0x1A, 0x07, h.array());
        if (code != 0) return;
        Stream s = new Stream(r, from, realtime, key, nonce, bean.via);
        stream = s;
        Thread t = new Thread(s, "bean-audio " + id);
        t.setDaemon(true);
        t.start();
    }

    /** Sends one file's records: over SPP 10 records a frame, over BLE 3 (one notification within a 512-byte MTU). */
    private final class Stream implements Runnable {
        final Bean.Recording r;
        final boolean realtime;
        final byte[] key, nonce;
        final BeanSpp.Link spp;
        int next;
        volatile boolean stopped;

        Stream(Bean.Recording r, int from, boolean realtime, byte[] key, byte[] nonce, BeanSpp.Link spp) {
            this.r = r;
            this.next = from;
            this.realtime = realtime;
            this.key = key;
            this.nonce = nonce;
            this.spp = spp;
        }

        @Override public void run() {
            try {
                int perFrame = spp == null ? 3 : 10;
                while (!stopped) {
                    boolean ended;
                    List<byte[]> have;
                    synchronized (BeanAudio.this) {
                        ended = r != bean.settings.current;
                        have = packets(r);
                    }
                    while (next < have.size() && !stopped) {
                        int n = Math.min(perFrame, have.size() - next);
                        ByteArrayOutputStream slice = new ByteArrayOutputStream();
                        for (int i = 0; i < n; i++, next++) slice.writeBytes(record(next, have.get(next)));
                        send(0x1A, 0x08, slice.toByteArray());
                        if (leaveAfter >= 0 && next >= leaveAfter) {
                            leaveAfter = -1;
                            if (spp != null) {
                                spp.flush(); // what was sent has reached the phone
                                spp.drop();
                            }
                            bean.leave();
                            return;
                        }
                        Thread.sleep(spp == null ? 4 : 1);
                    }
                    if (stopped) return;
                    if (!realtime) {
                        send(0x1A, 0x0A, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(r.start).array());
                        return;
                    }
                    if (ended) {
                        if (bean.settings.current == null) send(0x1A, 0x0A, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(r.start).array());
                        else bean.push(1, 0x1A, 0x06, started(bean.settings.current));
                        return;
                    }
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                stopped = true;
            } finally {
                if (stream == this) stream = null;
            }
        }

        private void send(int group, int id, byte[] payload) {
            if (spp != null) spp.write(Bean.frame(1, group, id, payload));
            else bean.push(1, group, id, payload);
        }

        private byte[] record(int seq, byte[] packet) throws Exception {
            byte[] iv = Arrays.copyOf(nonce, 16);
            ByteBuffer.wrap(iv, 12, 4).putInt(seq * 10);
            return ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN).putInt(seq)
                    .put((byte) (r.marks.contains(seq) ? 1 : 0)).put(ctr(key, iv, packet)).put((byte) 0).array();
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] ctr(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    // ---- the sound ----

    /** The encoded sound, made once: the WAV file of -Dbean.wav, or a tone. */
    static synchronized List<byte[]> sound() {
        if (sound == null) {
            try {
                String wav = System.getProperty("bean.wav", "");
                sound = encode(wav.isEmpty() ? tone() : pcm(new File(wav)));
            } catch (Exception e) {
                throw new IllegalStateException("bean sound: " + e.getMessage(), e);
            }
        }
        return sound;
    }

    /** 16 kHz PCM16 samples of a WAV file (stereo is mixed down). */
    static short[] pcm(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException(file + " is not a WAV file");
        int channels = 0, rate = 0, bits = 0;
        for (int at = 12; at + 8 <= b.limit(); ) {
            int id = b.getInt(at), size = b.getInt(at + 4), body = at + 8;
            if (id == 0x20746d66) { // "fmt "
                channels = b.getShort(body + 2);
                rate = b.getInt(body + 4);
                bits = b.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                if (b.getShort(20) != 1 || bits != 16 || rate != RATE || channels < 1 || channels > 2)
                    throw new IOException(file + ": need 16 kHz 16-bit PCM, mono or stereo (has " + rate + " Hz, "
                            + bits + " bit, " + channels + " ch)");
                int n = Math.min(size, b.limit() - body) / 2 / channels;
                short[] out = new short[n];
                for (int i = 0; i < n; i++) {
                    int s = 0;
                    for (int c = 0; c < channels; c++) s += b.getShort(body + 2 * (i * channels + c));
                    out[i] = (short) (s / channels);
                }
                return out;
            }
            at = body + size + (size & 1);
        }
        throw new IOException(file + " has no data chunk");
    }

    /** Three seconds: 440, 660 and 880 Hz, a second each. */
    static short[] tone() {
        short[] s = new short[3 * RATE];
        for (int i = 0; i < s.length; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * (440 + 220 * (i / RATE)) * i / RATE));
        return s;
    }

    /** 20 ms packets of 160 bytes (CBR 64 kb/s); the last partial frame is padded with silence. */
    static List<byte[]> encode(short[] pcm) throws Exception {
        OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        encoder.setBitrate(64_000);
        encoder.setUseVBR(false);
        List<byte[]> out = new ArrayList<>();
        short[] frame = new short[FRAME];
        byte[] packet = new byte[PACKET];
        for (int at = 0; at < pcm.length; at += FRAME) {
            Arrays.fill(frame, (short) 0);
            System.arraycopy(pcm, at, frame, 0, Math.min(FRAME, pcm.length - at));
            int n = encoder.encode(frame, 0, FRAME, packet, 0, PACKET);
            if (n != PACKET) throw new IOException("Opus packet of " + n + " bytes, not " + PACKET);
            out.add(packet.clone());
        }
        return out;
    }
}
