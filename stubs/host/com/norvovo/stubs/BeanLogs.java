/*
 * Stand-in for the bean's firmware-log store, as the SDK's device-log commands reach it over the control link
 * (gaps/sdk-audio-ota-log.md, "Device logs"). Attached to a Bean with new BeanLogs(bean), it answers
 *   FF 20 [enable, encrypt, level, module]: switches collection, answers F = 1;
 *   FF 21: the log files it holds, [count LE16][collecting][count x (start, end LE32)];
 *   FF 22 [op][n][n x id LE32]: op 1 answers F = 1 and then pushes each named file as FF 23 fragments
 *          [seq LE16][file start LE32][status 0 first, 1, 2 last][progress %][length LE16][bytes]
 *          (an unknown id: F = 0 and nothing is sent); op 0 cancels, F = 1;
 *   FF 27 [id LE32]: deletes that file, F = 1, or F = 0 when it holds no such file.
 * A file's id is its start time (epoch seconds). Fragments go out as they are stored (no encryption).
 */
package com.norvovo.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BeanLogs {
    /** One log file on the bean. */
    public static final class LogFile {
        public final int start, end;
        public final byte[] text;
        public LogFile(int start, int end, byte[] text) { this.start = start; this.end = end; this.text = text; }
    }

    public final List<LogFile> files = new CopyOnWriteArrayList<>();
    public volatile boolean collecting;
    /** Bytes per FF 23 fragment. */
    public int fragment = 300;
    private final Bean bean;

    public BeanLogs(Bean bean) {
        this.bean = bean;
        bean.on(0xFF, 0x20, p -> { collecting = p[0] == 1; bean.reply(1, 0xFF, 0x20); });
        bean.on(0xFF, 0x21, p -> list());
        bean.on(0xFF, 0x22, this::transfer);
        bean.on(0xFF, 0x27, p -> bean.reply(files.removeIf(f -> f.start == le(p, 0)) ? 1 : 0, 0xFF, 0x27));
    }

    private static int le(byte[] b, int at) { return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); }

    private LogFile find(int id) {
        for (LogFile f : files) if (f.start == id) return f;
        return null;
    }

    private void list() {
        ByteBuffer b = ByteBuffer.allocate(3 + 8 * files.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) files.size()).put((byte) (collecting ? 1 : 0));
        for (LogFile f : files) b.putInt(f.start).putInt(f.end);
        bean.reply(1, 0xFF, 0x21, b.array());
    }

    private void transfer(byte[] p) throws InterruptedException {
        List<LogFile> wanted = new ArrayList<>();
        for (int i = 0; i < (p[1] & 0xFF); i++) wanted.add(find(le(p, 2 + 4 * i)));
        if (p[0] == 1 && wanted.contains(null)) {
            bean.reply(0, 0xFF, 0x22);
            return;
        }
        bean.reply(1, 0xFF, 0x22);
        if (p[0] != 1) return;
        for (LogFile f : wanted) {
            int pieces = Math.max(2, (f.text.length + fragment - 1) / fragment); // a first and a last, at least
            for (int seq = 0, at = 0; seq < pieces; seq++) {
                int n = Math.min(fragment, f.text.length - at);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteBuffer head = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
                head.putShort((short) seq).putInt(f.start).put((byte) (seq == 0 ? 0 : seq == pieces - 1 ? 2 : 1))
                        .put((byte) (f.text.length == 0 ? 100 : (at + n) * 100 / f.text.length)).putShort((short) n);
                out.writeBytes(head.array());
                out.write(f.text, at, n);
                at += n;
                Thread.sleep(2); // one push per connection event
                bean.push(1, 0xFF, 0x23, out.toByteArray());
            }
        }
    }
}
