/*
 * Decodes a live Opus packet stream into PCM on a dedicated worker thread and passes it to a
 * Listener, along with status lines. offer, called from the producer, puts packets into a bounded
 * queue. The worker opens a decoder session for the first packet and whenever the file id or
 * source changes, feeds packets in strict sequence, and closes the session through an
 * end-of-stream drain. Presentation timestamps link each decoded block back to the arrival time of
 * its packet. The volatile ready, failed, closed and ending flags are the only state shared
 * between the two threads.
 */
package com.norvovo.beantest;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class LiveTranscriber implements AutoCloseable {
    interface Listener {
        void status(String message);
        void transcript(JSONObject payload);
        default void pcmStart(String session, String source, String productSn,
                              int rate, int channels) {
        }
        default void pcm(byte[] data, long wallTimeMs) {
        }
        default void pcmEnd() {
        }
    }

    private static final int QUEUE_FRAMES = 150; // ~3 seconds of 20 ms packets.

    /**
     * Copies the payload so the caller can reuse its buffer, and records wall-clock and monotonic
     * arrival times for latency and timestamp mapping.
     */
    static final class Packet {
        final int file;
        final int seq;
        final byte[] data;
        final String source;
        final long wall;
        final long mono;

        Packet(int file, int seq, byte[] data, String source) {
            this.file = file;
            this.seq = seq;
            this.data = data.clone();
            this.source = source;
            wall = System.currentTimeMillis();
            mono = SystemClock.elapsedRealtime();
        }
    }

    /**
     * end is the millisecond position of decoded audio so far, paired with the arrival times of
     * the packet that produced it.
     */
    static final class Span {
        final long end;
        final long mono;
        final long wall;

        Span(long end, long mono, long wall) {
            this.end = end;
            this.mono = mono;
            this.wall = wall;
        }
    }

    private final Context context;
    private final Listener listener;
    private final boolean localRecognition;
    private final ArrayBlockingQueue<Packet> queue = new ArrayBlockingQueue<>(QUEUE_FRAMES);
    private final Thread worker;
    private final ArrayDeque<Span> spans = new ArrayDeque<>();
    private final ArrayList<double[]> speakerProfiles = new ArrayList<>();
    /**
     * Written by other threads and copied into sessionDeviceSn at session start, so a session
     * keeps a single device id.
     */
    volatile String deviceSn = "";
    private String sessionDeviceSn = "";
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final ByteArrayOutputStream pcmBatch = new ByteArrayOutputStream();
    private String lastPartial = "";

    volatile boolean ready;
    volatile boolean failed;
    volatile boolean closed;
    volatile boolean ending;
    volatile long lastOffer;
    private MediaCodec codec;
    private String session;
    private String source;
    private int fileId = -1;
    private int lastSeq = -1;
    private int rate = 48000;
    private int channels = 2;
    private long samples;
    private long firstMono;
    private long lastPartialAt;
    private long maxAge;
    private long queuedPackets;
    private long decodeNanos;
    private long recognitionNanos;
    private long lastPcmMono;
    private long lastPcmWall;
    private final TreeMap<Long, Packet> inputTimes = new TreeMap<>();
    private Packet outputPacket;

    LiveTranscriber(Context context, Listener listener, boolean localRecognition) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.localRecognition = localRecognition;
        worker = new Thread(this::run, "BeanLiveASR");
        worker.start();
    }

    LiveTranscriber(Context context, Listener listener) {
        this(context, listener, true);
    }

    /**
     * Rejects packets until the worker is ready and while failed or closed. When the queue is
     * full, the stream is marked failed instead of blocking the caller, and the worker then
     * discards queued audio and closes the decoder.
     */
    boolean offer(int id, int seq, byte[] payload, String streamSource) {
        if (!ready || failed || closed) return false;
        lastOffer = SystemClock.elapsedRealtime();
        Packet packet = new Packet(id, seq, payload, streamSource);
        boolean accepted = queue.offer(packet);
        if (!accepted) {
            failed = true;
            listener.status("FAILED queue overflow: recognition cannot keep up; session stopped");
        }
        return accepted;
    }

    void beginInput() {
        ending = false;
    }

    void endWhenDrained() {
        ending = true;
    }

    private void run() {
        try {
            if (localRecognition) throw new IOException("Cloud connection required; activate this phone first");
            ready = true;
            listener.status("READY audio decode/upload only; remote ASR owns captions");
            while (!closed) {
                // The 100 ms poll lets the loop see closed and ending even when no packets arrive.
                Packet packet = queue.poll(100, TimeUnit.MILLISECONDS);
                if (failed) {
                    queue.clear();
                    if (codec != null) finish();
                    continue;
                }
                if (packet != null) {
                    if (codec == null || packet.file != fileId || !packet.source.equals(source)) {
                        if (codec != null) finish();
                        begin(packet);
                    }
                    accept(packet);
                }
                // Ends the session only after the queue has drained and no packet has been offered
                // for 1.5 s.
                if (ending && queue.isEmpty() && codec != null
                        && SystemClock.elapsedRealtime() - lastOffer > 1500) {
                    finish();
                    ending = false;
                }
            }
            if (codec != null) finish();
        } catch (Throwable ex) {
            failed = true;
            listener.status("FAILED " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            ready = false;
            try {
                if (codec != null) codec.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void begin(Packet first) throws Exception {
        session = UUID.randomUUID().toString();
        sessionDeviceSn = deviceSn;
        source = first.source;
        fileId = first.file;
        segment = 1;
        revision = 0;
        lastSeq = -1;
        recognizerFrames = 0;
        queuedPackets = 0;
        samples = 0;
        firstMono = first.mono;
        lastPartialAt = 0;
        lastPartial = "";
        decodeNanos = 0;
        recognitionNanos = 0;
        maxAge = 0;
        spans.clear();
        inputTimes.clear();
        pcmBatch.reset();
        speakerProfiles.clear();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2);
        // Builds the 19-byte Opus identification header: magic, version 1, two channels, zero
        // pre-skip, a 16000 Hz input-rate field, zero gain and mapping family 0. Android's Opus
        // decoder also requires csd-1 (pre-skip) and csd-2 (seek pre-roll, here 80 ms) as 64-bit
        // nanosecond values in native byte order.
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII))
                .put((byte) 1).put((byte) 2).putShort((short) 0)
                .putInt(16_000).putShort((short) 0).put((byte) 0);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(head.array()));
        ByteBuffer preSkip = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        preSkip.putLong(0).flip();
        format.setByteBuffer("csd-1", preSkip);
        ByteBuffer preRoll = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        preRoll.putLong(80_000_000L).flip();
        format.setByteBuffer("csd-2", preRoll);

        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        codec.configure(format, null, null, 0);
        codec.start();
        listener.status("SESSION " + session + " source=" + source
                + " firstSequence=" + first.seq);
    }

    /**
     * A repeat of the last sequence number is ignored, and any other jump is fatal: after 41,
     * packet 43 or 40 throws. Right after begin, lastSeq is -1, so any first number is accepted.
     */
    private void accept(Packet packet) throws Exception {
        if (packet.seq == lastSeq) return; // duplicate, not an error
        if (lastSeq >= 0 && packet.seq != lastSeq + 1) {
            throw new IOException("Audio discontinuity " + lastSeq + " -> " + packet.seq
                    + "; restart recording");
        }
        lastSeq = packet.seq;
        long submitStarted = SystemClock.elapsedRealtimeNanos();
        int input = -1;
        // Makes up to 100 attempts of 10 ms each, draining output between them so the decoder can
        // free an input buffer.
        for (int i = 0; i < 100 && input < 0; i++) {
            drain(0); // release decoded output so an input buffer can free up
            input = codec.dequeueInputBuffer(10_000);
        }
        if (input < 0) throw new IOException("Opus input timeout");
        ByteBuffer buffer = codec.getInputBuffer(input);
        buffer.clear();
        buffer.put(packet.data);
        // Timestamps count packets at 20 ms each (the third packet gets 40000 µs). inputTimes maps
        // each timestamp back to its packet for drain.
        long pts = queuedPackets * 20_000L;
        inputTimes.put(pts, packet);
        codec.queueInputBuffer(input, 0, packet.data.length, pts, 0);
        queuedPackets++;
        drain(0);
        decodeNanos += SystemClock.elapsedRealtimeNanos() - submitStarted;
    }

    private void drain(long timeoutUs) throws Exception {
        int output = codec.dequeueOutputBuffer(info, timeoutUs);
        while (output != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // pcmStart fires on each format change, and anything other than 16-bit PCM stops the
            // session.
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = codec.getOutputFormat();
                rate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        && outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        != AudioFormat.ENCODING_PCM_16BIT) {
                    throw new IOException("PCM16 required");
                }
                listener.pcmStart(session, source, sessionDeviceSn, rate, channels);
                listener.status("PCM " + rate + "Hz " + channels
                        + "ch; remote ASR; original PCM upload only, no WAV intermediate");
            } else if (output >= 0) {
                try {
                    if (info.size > 0) {
                        // Uses the latest input with a timestamp at or before the output
                        // timestamp, then discards older entries because output moves forward.
                        Map.Entry<Long, Packet> origin = inputTimes.floorEntry(info.presentationTimeUs);
                        if (origin != null) {
                            outputPacket = origin.getValue();
                            inputTimes.headMap(origin.getKey(), false).clear();
                        }
                        ByteBuffer source = codec.getOutputBuffer(output).order(ByteOrder.LITTLE_ENDIAN);
                        source.position(info.offset);
                        source.limit(info.offset + info.size);
                        byte[] pcm = new byte[info.size];
                        source.get(pcm);
                        // Counts frames, not bytes: 3840 bytes of stereo 16-bit audio is 960
                        // frames, which is 20 ms at 48 kHz.
                        samples += info.size / (channels * 2);
                        if (outputPacket != null) {
                            lastPcmMono = outputPacket.mono;
                            lastPcmWall = outputPacket.wall;
                            spans.addLast(new Span(samples * 1_000 / rate,
                                    lastPcmMono, lastPcmWall));
                            while (spans.size() > 15_000) spans.removeFirst();
                        }
                        listener.pcm(pcm, lastPcmWall);
                        // Records the largest gap between a packet's arrival and the moment its
                        // decoded audio was handed on.
                        maxAge = Math.max(maxAge, SystemClock.elapsedRealtime() - lastPcmMono);
                    }
                } finally {
                    // Released in finally so the decoder gets the buffer back even if the listener
                    // throws.
                    codec.releaseOutputBuffer(output, false);
                }
            }
            output = codec.dequeueOutputBuffer(info, 0);
        }
    }

    /**
     * Sends end-of-stream with the next timestamp in sequence if an input buffer can be obtained,
     * then drains for up to about 200 ms. Setting codec to null makes the next packet open a new
     * session.
     */
    private void finish() throws Exception {
        int input = -1;
        for (int i = 0; i < 100 && input < 0; i++) {
            drain(0);
            input = codec.dequeueInputBuffer(10_000);
        }
        if (input >= 0) {
            codec.queueInputBuffer(input, 0, 0, queuedPackets * 20_000L,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        for (int i = 0; i < 20; i++) drain(10_000);
        listener.pcmEnd();
        listener.status("COMPLETE session=" + session + " packets=" + queuedPackets
                + " pcmMs=" + (samples * 1_000 / rate)
                + " maxLatestAudioAgeMs=" + maxAge
                + " asrComputeMs=" + (recognitionNanos / 1_000_000));
        codec.stop();
        codec.release();
        codec = null;
    }

    @Override
    public void close() {
        // The worker notices within one poll interval and then finishes any open session.
        closed = true;
    }

    private int revision;
    private int segment = 1;
    private long recognizerFrames;
}
