/*
 * Stand-in for the bean's firmware-update side (gaps/sdk-audio-ota-log.md section 1, OTA), attached to a Bean with
 * new BeanOta(bean). Main link: after 1A 0F (the bean opens its classic transport; BeanAudio answers it),
 * 01 BB [01 Wi-Fi | 00 BT] says which image comes next. OTA link: RFCOMM 6666... served through BeanSpp (frames
 * "op len(LE32) body"), or, when the phone cannot open it, the BLE OTA characteristic 6666/7777 (one frame per
 * write, one notification per answer). It answers each BES request (99->9A, 97->98, 8E->8F, 9D->9E, 9B->9C random
 * id, 90->91, 8C->8D, 80->81, 86->87), keeps the image bytes of the 85 packets, checks each 82 segment CRC (CRC-32
 * of the bytes since the last good checkpoint): 83 [01] good, 83 [00] refused and those bytes dropped; 88 -> 84 [01]
 * when size and CRC-32 match what 80 announced, else 84 [02]; 92 -> 93 and the image is installed. After a Wi-Fi
 * image it reports the end of the Wi-Fi update on the main link with a 01 BA frame. A noisy air (noisyPackets)
 * flips a bit in that many data packets as they come in.
 */
package com.norvovo.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class BeanOta {
    /** The last image of each kind the bean installed. */
    public volatile byte[] wifiImage, btImage;
    /** Data packets that the air will still garble on the way in. */
    public volatile int noisyPackets;
    /** Segment CRCs the bean refused so far. */
    public volatile int refused;

    private final Bean bean;
    private volatile boolean wifi;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int confirmed, size;
    private long crc;

    public BeanOta(Bean bean) {
        this.bean = bean;
        bean.on(0x01, 0xBB, p -> { wifi = p[0] == 1; bean.reply(1, 0x01, 0xBB); });
        bean.ota = this::answer;
        BeanSpp.serve(BeanSpp.OTA, BeanSpp.BES, (link, f) -> {
            byte[] answer = answer(f);
            if (answer != null) link.write(answer);
        });
    }

    private static int le(byte[] b, int at) { return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); }

    private static long crc(byte[] b, int from, int to) {
        CRC32 c = new CRC32();
        c.update(b, from, to - from);
        return c.getValue();
    }

    private static byte[] bes(int op, byte... body) {
        return ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) op).putInt(body.length).put(body).array();
    }

    private synchronized byte[] answer(byte[] f) {
        switch (f[0] & 0xFF) {
            case 0x99: return bes(0x9A, (byte) 1);
            case 0x97: return bes(0x98, (byte) 1);
            case 0x8E: return bes(0x8F, bean.settings.firmware.getBytes());
            case 0x9D: return bes(0x9E, (byte) 1);
            case 0x9B: {
                byte[] id = new byte[2];
                new SecureRandom().nextBytes(id);
                return bes(0x9C, id);
            }
            case 0x90: return bes(0x91, (byte) 1);
            case 0x8C: return bes(0x8D, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(confirmed).array());
            case 0x80: // BEST, size, CRC-32 of the whole image: a new image begins
                size = le(f, 9);
                crc = le(f, 13) & 0xFFFFFFFFL;
                image.reset();
                confirmed = 0;
                return bes(0x81, (byte) 1);
            case 0x86: return bes(0x87, (byte) 1);
            case 0x85: {
                byte[] data = Arrays.copyOfRange(f, 5, f.length);
                if (noisyPackets > 0 && data.length > 0) {
                    noisyPackets--;
                    data[0] ^= 0x10;
                }
                image.writeBytes(data);
                return null;
            }
            case 0x82: { // BEST [CRC-32 of the segment]
                byte[] got = image.toByteArray();
                boolean good = f.length >= 13 && (le(f, 9) & 0xFFFFFFFFL) == crc(got, confirmed, got.length);
                if (good) confirmed = got.length;
                else {
                    refused++;
                    image.reset();
                    image.write(got, 0, confirmed);
                }
                return bes(0x83, (byte) (good ? 1 : 0));
            }
            case 0x88: {
                byte[] got = image.toByteArray();
                return bes(0x84, (byte) (got.length == size && crc(got, 0, got.length) == crc ? 1 : 2));
            }
            case 0x92: {
                byte[] got = image.toByteArray();
                if (wifi) {
                    wifiImage = got;
                    Thread done = new Thread(() -> {
                        try {
                            Thread.sleep(200); // the Wi-Fi chip takes the image
                        } catch (InterruptedException e) {
                            return;
                        }
                        bean.push(1, 0x01, 0xBA);
                    }, "bean-wifi-ota");
                    done.setDaemon(true);
                    done.start();
                } else {
                    btImage = got;
                }
                return bes(0x93, (byte) 1);
            }
            default: return null;
        }
    }

    /** The bean stops serving its RFCOMM OTA link (switched off, or a unit without it: the phone falls back to BLE). */
    public void close() { BeanSpp.stop(BeanSpp.OTA); }
}
