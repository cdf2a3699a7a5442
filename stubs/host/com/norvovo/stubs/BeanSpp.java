/*
 * Stand-in for the bean's classic Bluetooth (RFCOMM/SPP) side: a Robolectric shadow of BluetoothDevice (it extends
 * ShadowBluetoothDevice) whose createInsecureRfcommSocketToServiceRecord(uuid) hands out a socket whose pipes the
 * bean serves. With no service for the UUID, socket.connect() fails as a real one would.
 * API: BeanSpp.serve(uuid, framing, service): each RFCOMM link the phone opens to that UUID calls service.heard(link,
 *   frame) once per whole frame the phone writes (framing cuts the byte stream: COMMANDS for 08 EE frames, BES for
 *   "op len(LE32) body", RAW for each read as it comes); link.write(bytes) sends bytes to the phone (in order, from
 *   one writer thread; link.flush() waits until they are in the pipe); link.drop() breaks the link from the bean's
 *   side (the phone's reads and writes then fail); service.closed(link) when the phone closes it.
 *   BeanSpp.stop(uuid) stops serving (the bean does when powered off).
 * Register with @Config(shadows = BeanSpp.class) (the phone stand-in too); Bean serves the data link itself.
 */
package com.norvovo.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class BeanSpp extends ShadowBluetoothDevice {
    /** The bean's data link (offline transfers) and its OTA link, as the phone names them. */
    public static final UUID DATA = UUID.fromString("0CF12D31-FAC3-4553-BD80-D6832E7D3200");
    public static final UUID OTA = UUID.fromString("66666666-6666-6666-6666-666666666666");

    /** Cuts the phone's byte stream into frames: the length of the frame at the start of buf[0..n), or -1 if not known yet. */
    public interface Framing { int length(byte[] buf, int n); }

    /** 08 EE 00 00 00 G I L(LE16) ... : L is the whole frame. */
    public static final Framing COMMANDS = (b, n) -> n < 9 ? -1 : (b[7] & 0xFF) | (b[8] & 0xFF) << 8;
    /** op len(LE32) body. */
    public static final Framing BES = (b, n) -> n < 5 ? -1
            : 5 + ((b[1] & 0xFF) | (b[2] & 0xFF) << 8 | (b[3] & 0xFF) << 16 | (b[4] & 0xFF) << 24);
    /** Each read as it came. */
    public static final Framing RAW = (b, n) -> n;

    public interface Service {
        void heard(Link link, byte[] frame) throws Exception;
        default void closed(Link link) {}
    }

    private static final class Served {
        final Framing framing;
        final Service service;
        Served(Framing framing, Service service) { this.framing = framing; this.service = service; }
    }

    private static final Map<UUID, Served> SERVED = new ConcurrentHashMap<>();

    public static void serve(UUID uuid, Framing framing, Service service) { SERVED.put(uuid, new Served(framing, service)); }

    public static void stop(UUID uuid) { SERVED.remove(uuid); }

    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        Served served = SERVED.get(uuid);
        if (served == null) {
            pipes.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
            socket.close(); // the shadow throws that exception from connect() only on a closed socket
        }
        else new Link(device.getAddress(), uuid, socket, pipes, served).start();
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);
    }

    /** One RFCOMM link: a reader thread (phone -> bean) and a writer thread (bean -> phone), alive for the whole link. */
    public static final class Link {
        public final String mac;
        public final UUID uuid;
        private final BluetoothSocket socket;
        private final ShadowBluetoothSocket pipes;
        private final Served served;
        private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        private final java.util.concurrent.atomic.AtomicInteger pending = new java.util.concurrent.atomic.AtomicInteger();
        private static final byte[] END = new byte[0];
        private volatile boolean open = true;

        Link(String mac, UUID uuid, BluetoothSocket socket, ShadowBluetoothSocket pipes, Served served) {
            this.mac = mac;
            this.uuid = uuid;
            this.socket = socket;
            this.pipes = pipes;
            this.served = served;
        }

        void start() {
            Thread reader = new Thread(this::read, "bean-spp-in " + uuid);
            Thread writer = new Thread(this::write, "bean-spp-out " + uuid);
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        public boolean open() { return open; }

        /** Sends bytes to the phone. */
        public void write(byte[] bytes) {
            if (!open) return;
            pending.incrementAndGet();
            out.add(bytes.clone());
        }

        /** Waits until what was written has gone into the pipe (the phone has all but its last 1024 bytes). */
        public void flush() throws InterruptedException {
            while (open && pending.get() > 0) Thread.sleep(1);
        }

        /**
         * The bean breaks the link: the phone's writes fail at once; a read waiting on it fails at once (interrupted,
         * as a real socket's read fails), otherwise within 2 s (the pipe's writer is gone).
         */
        public void drop() {
            open = false;
            out.add(END);
            try {
                pipes.getOutputStreamSink().close();
                java.lang.reflect.Field reader = java.io.PipedInputStream.class.getDeclaredField("readSide");
                reader.setAccessible(true); // needs --add-opens java.base/java.io (surefire's argLine has it)
                Thread t = (Thread) reader.get(socket.getInputStream());
                if (t != null && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals("java.io.PipedInputStream"))) {
                    t.interrupt();
                }
            } catch (Exception ignored) {
                // no interrupt: the read fails once the pipe sees its writer gone
            }
        }

        private void read() {
            InputStream in = pipes.getOutputStreamSink();
            byte[] chunk = new byte[4096];
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            try {
                for (int n; (n = in.read(chunk)) > 0; ) {
                    pending.write(chunk, 0, n);
                    byte[] b = pending.toByteArray();
                    int at = 0;
                    for (int len; at < b.length && (len = served.framing.length(Arrays.copyOfRange(b, at, b.length), b.length - at)) > 0
                            && at + len <= b.length; at += len) {
                        served.service.heard(this, Arrays.copyOfRange(b, at, at + len));
                    }
                    pending.reset();
                    pending.write(b, at, b.length - at);
                }
            } catch (Exception e) {
                // the phone closed its end, or the bean dropped the link
            }
            if (open) {
                open = false;
                out.add(END);
                served.service.closed(this);
            }
        }

        private void write() {
            PipedOutputStream feeder = pipes.getInputStreamFeeder();
            try {
                for (byte[] b; (b = out.take()) != END; ) {
                    feeder.write(b);
                    feeder.flush();
                    pending.decrementAndGet();
                }
                // dropped or closed: this thread ends, so a phone still reading gets "write end dead" / "pipe broken"
            } catch (Exception e) {
                open = false;
            }
        }
    }
}
