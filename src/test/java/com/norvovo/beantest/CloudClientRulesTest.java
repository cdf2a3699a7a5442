/*
 * Checks the rules of the cloud clients, each against JSON configuration written into the app's
 * files directory and, where a network is involved, a Loopback server on 127.0.0.1. Each
 * configuration is written before its client is built, and the client is then driven while the
 * test inspects what Loopback recorded (bodies, Authorization headers, URIs) or what the client
 * logged, reported or showed. Work on background threads gets real time through sleeps, and
 * callbacks posted to the main thread run only when idle advances Robolectric's main looper.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.replyfeature.ReplyGenerator;
import com.example.replyfeature.TranscriptReplyFeature;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the cloud jobs rest on: endpoint and token checks, reply option checks, stale and throttled events, chunking. */
@RunWith(RobolectricTestRunner.class)
public class CloudClientRulesTest {
    /**
     * 24 characters passes the clients' token check, while the 5-character "short" used below
     * fails it.
     */
    private static final String TOKEN = "t".repeat(24);
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void clientsAcceptOnlyHttpsOrLoopbackEndpointsWithTheirPathAndLongTokens() throws Exception {
        String[][] audio = {{"https://voice-cloud.example/v1/audio/chunks", TOKEN, "true"},
                {"http://127.0.0.1:9/v1/audio/chunks", TOKEN, "true"}, {"http://voice-cloud.example/v1/audio/chunks", TOKEN, "false"},
                {"https://voice-cloud.example/v1/audio", TOKEN, "false"}, {"https://voice-cloud.example/v1/audio/chunks", "short", "false"}};
        for (String[] row : audio) {
            write("backend-config.json", new JSONObject().put("enabled", true).put("audio_endpoint", row[0]).put("write_token", row[1]));
            // The endpoint is the assertion message, so a failing row names itself.
            assertEquals(row[0], Boolean.parseBoolean(row[2]), new AudioSink(app, message -> { }).enabled);
        }
        // There is no loopback row here; an added query string, plain http or a short token must
        // each disable the client.
        String[][] analysis = {{"https://voice-cloud.example/v1/analysis", TOKEN, "true"},
                {"https://voice-cloud.example/v1/analysis?x=1", TOKEN, "false"}, {"http://voice-cloud.example/v1/analysis", TOKEN, "false"},
                {"https://voice-cloud.example/v1/analysis", "short", "false"}};
        for (String[] row : analysis) {
            write("analysis-config.json", new JSONObject().put("enabled", true).put("analysis_endpoint", row[0])
                    .put("read_token", row[1]).put("control_token", row[1]));
            List<String> status = new ArrayList<>();
            AnalysisClient client = new AnalysisClient(app, event -> { }, status::add);
            assertEquals(row[0], Boolean.parseBoolean(row[2]), client.enabled);
            // A rejected configuration is reported as the first status line, naming only the
            // exception's simple class name.
            if (!client.enabled) assertEquals("分析配置无效：IllegalArgumentException", status.get(0));
            client.close();
            // CombinedReplyClient must refuse the same invalid analysis configuration in its
            // constructor; fail runs only if it builds.
            if (!client.enabled) try {
                new CombinedReplyClient(app, reply -> { }, message -> { }).close();
                fail(row[0]);
            } catch (IllegalArgumentException expected) { }
        }
        // A plain http gateway, user info in the URL and a query string are each expected to
        // produce one status line.
        for (String gateway : new String[]{"http://voice-cloud.example", "https://user@voice-cloud.example", "https://voice-cloud.example/?a=b"}) {
            write("reply-config.json", new JSONObject().put("gateway_url", gateway).put("read_token", TOKEN));
            List<String> status = new ArrayList<>();
            RemoteCaptionFeed feed = new RemoteCaptionFeed(app, new TextView(app), (event, detail) -> { }, event -> { }, status::add);
            // The status comes through the main looper, so this polls for up to 100 × 20 ms = 2 s,
            // advancing the looper on each pass.
            for (int i = 0; i < 100 && status.isEmpty(); i++) idle(20);
            // Comparing with a one-element list also proves no second status was sent.
            assertEquals(gateway, List.of("字幕暂不可用，请检查设备与服务连接。"), status);
            feed.close();
        }
        // ReplyGenerator checks its endpoint in the constructor: non-loopback http, the path
        // /v1/reply and a query string are all refused.
        for (String endpoint : new String[]{"http://voice-cloud.example/v1/replies", "https://voice-cloud.example/v1/reply", "https://voice-cloud.example/v1/replies?x"})
            try {
                new ReplyGenerator("key", "model", endpoint);
                fail(endpoint);
            } catch (IllegalArgumentException expected) { }
        // Loopback http with the /v1/replies path is accepted.
        new ReplyGenerator("key", "model", "http://127.0.0.1:9/v1/replies").close();
    }

    @Test public void replyOptionsMustBeFourDistinctLinesWithATone() throws Exception {
        // The expected four options each end in a tone in parentheses; the last uses ASCII
        // parentheses, so both kinds must count as a tone.
        String good = "[\"好的（同意）\",\"不行（婉拒）\",\"再说吧（保留）\",\"什么时候？(追问)\"]";
        // Each row is {first answer, repair answer or "" to repeat the first, expected}: three
        // options, one option without a tone, and two options sharing the text before the tone.
        String[][] cases = {
                {"{\"options\":[\"好的（同意）\",\"不行（婉拒）\",\"再说吧（保留）\"]}", "{\"options\":" + good + "}", "ok"},
                {"{\"options\":[\"好的（同意）\",\"不行（婉拒）\",\"再说吧\",\"什么时候？(追问)\"]}", "", "bad"},
                {"{\"options\":[\"好的（同意）\",\"好的（开心）\",\"再说吧（保留）\",\"什么时候？(追问)\"]}", "", "bad"}};
        for (String[] row : cases) {
            // Each request takes the next answer off this list, so the repair request gets row[1],
            // or the same bad answer again when row[1] is empty.
            List<String> answers = new CopyOnWriteArrayList<>(List.of(row[0], row[1].isEmpty() ? row[0] : row[1]));
            try (Loopback server = new Loopback(body -> new Object[]{200, answers.remove(0)});
                 ReplyGenerator generator = new ReplyGenerator("key", "model", server.url("/v1/replies"))) {
                try {
                    assertEquals(row[0], good, generator.generate(" 一起走吗 ").getJSONArray("options").toString());
                    assertEquals("ok", row[2]);
                } catch (JSONException rejected) {
                    // A bad row has to end in JSONException even after the repair round.
                    assertEquals(row[0], "bad", row[2]);
                }
                assertEquals(2, server.bodies.size()); // one repair request after a rejected answer
                // The first request carries only the text, trimmed of its spaces.
                assertEquals("{\"text\":\"一起走吗\"}", server.bodies.get(0));
            }
        }
    }

    @Test public void analysisPanelSkipsStaleEventsThrottlesRepeatsAndKeepsTheNewestEmotion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        List<String> log = new ArrayList<>();
        AnalysisPanel panel = new AnalysisPanel(activity, parent, (event, detail) -> log.add(event));
        List<JSONObject> observed = new ArrayList<>();
        panel.observer = observed::add;
        JSONObject danger = new JSONObject().put("type", "danger.speech").put("phrase", "让开").put("text", "快让开").put("source", "bean_live");
        // Just over 30 s old on arrival: the event is skipped and logged, and it does not reach
        // the observer.
        panel.accept(new JSONObject(danger.toString()).put("age_at_receive_ms", 30_001));
        assertEquals(List.of("analysis_stale_skipped"), log);
        panel.accept(new JSONObject(danger.toString()).put("age_at_receive_ms", 0));
        // An identical event right after the first is held back, so only the first of these two is
        // observed.
        panel.accept(new JSONObject(danger.toString()).put("age_at_receive_ms", 0));
        // Advancing the main looper by 4 s clears the repeat window, so the next identical event
        // is observed again, giving 2 in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_000));
        panel.accept(new JSONObject(danger.toString()).put("age_at_receive_ms", 0));
        assertEquals(2, observed.size());
        assertNotNull(find(parent, "听到警示：“让开”"));
        JSONObject emotion = new JSONObject().put("type", "emotion.estimate").put("source", "bean_live").put("age_at_receive_ms", 0);
        panel.accept(new JSONObject(emotion.toString()).put("emotion", "happy").put("utterance_time_ms", 2_000));
        // This sad estimate belongs to an earlier utterance (1000 ms) than happy (2000 ms).
        panel.accept(new JSONObject(emotion.toString()).put("emotion", "sad").put("utterance_time_ms", 1_000));
        // Both estimates reach the observer (2 danger + 2 emotion = 4), but the panel keeps
        // showing the newer one, so the sad label must be absent.
        assertEquals(4, observed.size());
        assertNotNull(find(parent, "情绪估计：开心"));
        assertTrue(all(parent, "悲伤").isEmpty());
        panel.close();
    }

    @Test public void analysisClientResumesFromTheStoredCursor() throws Exception {
        // Every poll gets 503; only the URI of the first request matters here.
        try (Loopback server = new Loopback(body -> new Object[]{503, "{}"})) {
            write("analysis-config.json", new JSONObject().put("enabled", true)
                    .put("analysis_endpoint", server.url("/v1/analysis")).put("read_token", TOKEN));
            // commit() writes synchronously, so the cursor is stored before the client reads it.
            app.getSharedPreferences("analysis", Context.MODE_PRIVATE).edit().putString("cursor", "7").commit();
            AnalysisClient client = new AnalysisClient(app, event -> { }, status -> { });
            server.await(1);
            client.close();
            // The stored cursor is the first query parameter, with further parameters after it.
            assertTrue(server.uris.get(0), server.uris.get(0).startsWith("/v1/analysis?cursor=7&"));
        }
    }

    @Test public void audioSinkSendsPointTwoSecondChunksInSequenceAndStopsOnRefusal() throws Exception {
        // Only the session named "refused" gets 401; every other chunk is accepted with 202.
        try (Loopback server = new Loopback(body -> new Object[]{body.contains("\"session_id\":\"refused\"") ? 401 : 202, "{}"})) {
            write("backend-config.json", new JSONObject().put("enabled", true)
                    .put("audio_endpoint", server.url("/v1/audio/chunks")).put("write_token", TOKEN));
            List<String> log = new CopyOnWriteArrayList<>();
            AudioSink sink = new AudioSink(app, log::add);
            sink.begin("s1", "bean_live", "SN1", 44_100, 1);
            sink.pcm(new byte[20_000], 1);
            // 44.1 kHz is refused with a log line, and nothing is posted for that session:
            // await(3) below would see a fourth body.
            assertTrue(log.contains("Audio backend requires 16/48 kHz PCM, 1 or 2 channels"));
            sink.begin("s1", "bean_live", "SN1", 16_000, 1);
            // At 16 kHz mono 16-bit, 0.2 s is 3200 samples = 6400 bytes. The 13,000 bytes from
            // these two calls split into 6400 + 6400 + 200, the last sent when end() closes the
            // session.
            sink.pcm(new byte[10_000], 5);
            sink.pcm(new byte[3_000], 6);
            sink.end();
            server.await(3);
            // Each string is sequence, start_sample, decoded bytes and end: start_sample steps by
            // 3200 samples per full chunk.
            String[] expected = {"0 0 6400 false", "1 3200 6400 false", "2 6400 200 true"};
            for (int i = 0; i < 3; i++) {
                JSONObject chunk = new JSONObject(server.bodies.get(i));
                assertEquals(expected[i], chunk.getLong("sequence") + " " + chunk.getLong("start_sample") + " "
                        + android.util.Base64.decode(chunk.getString("audio_base64"), 0).length + " " + chunk.getBoolean("end"));
                assertEquals("s1 SN1 16000 1 pcm_s16le", chunk.getString("session_id") + " " + chunk.getString("device_sn") + " "
                        + chunk.getInt("sample_rate") + " " + chunk.getInt("channels") + " " + chunk.getString("encoding"));
            }
            // The write token is sent as a Bearer Authorization header.
            assertEquals("Bearer " + TOKEN, server.auth.get(0));
            sink.begin("refused", "bean_live", "SN1", 16_000, 1);
            // Exactly one full chunk, so it is posted at once and answered with 401.
            sink.pcm(new byte[6_400], 7);
            // Wait up to 2 s for the sink to report that it stopped.
            for (int i = 0; i < 100 && !log.contains("Audio stream delivery failed; stream stopped, restart recording after checking backend"); i++) Thread.sleep(20);
            assertEquals(4, server.bodies.size()); // a client error is not retried
            sink.close();
        }
    }

    @Test public void audioSinkClosedMidSessionStillDeliversTheEndChunk() throws Exception {
        // Each answer is delayed 300 ms, so close() comes while the first chunk is still in
        // flight.
        try (Loopback server = new Loopback(body -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            return new Object[]{202, "{}"};
        })) {
            write("backend-config.json", new JSONObject().put("enabled", true)
                    .put("audio_endpoint", server.url("/v1/audio/chunks")).put("write_token", TOKEN));
            List<String> log = new CopyOnWriteArrayList<>();
            AudioSink sink = new AudioSink(app, log::add);
            sink.begin("s1", "bean_live", "SN1", 16_000, 1);
            sink.pcm(new byte[6_400], 1);
            sink.close();
            // Two requests: the 6400-byte chunk and the end chunk that close() sends.
            server.await(2);
            Thread.sleep(500); // the end chunk's answer arrives
            assertTrue(server.bodies.get(1), server.bodies.get(1).contains("\"end\":true"));
            // Closing must not be logged as a delivery failure.
            assertTrue(log.toString(), log.stream().noneMatch(line -> line.contains("delivery failed")));
        }
    }

    @Test public void transcriptSinkPostsFinalsOnlyAndDropsRepliesForOlderUtterances() throws Exception {
        // The u1 request is held until u2 has been passed to the sink, so u1's answer can only
        // arrive after u2 is already the newest utterance.
        CountDownLatch newer = new CountDownLatch(1);
        try (Loopback server = new Loopback(body -> {
            if (body.contains("\"u1\"")) try { newer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            // u3 gets seven options, one more than the sink allows, which is logged as "Too many
            // options"; every other utterance gets four.
            int count = body.contains("\"u3\"") ? 7 : 4;
            return new Object[]{200, "{\"options\":[" + "\"好（平和）\",".repeat(count - 1) + "\"好（平和）\"]}"};
        })) {
            List<String> log = new CopyOnWriteArrayList<>();
            List<JSONObject> replies = new CopyOnWriteArrayList<>();
            TranscriptSink sink = new TranscriptSink(app.getFilesDir(), log::add, replies::add);
            sink.endpoint = server.url("/transcripts");
            JSONObject event = new JSONObject().put("is_final", true).put("text", "你好").put("source", "bean_live");
            // Not final, so not posted; it still counts among the five lines written to
            // transcripts.jsonl.
            sink.accept(new JSONObject(event.toString()).put("utterance_id", "u0").put("is_final", false));
            sink.accept(new JSONObject(event.toString()).put("utterance_id", "u1"));
            sink.accept(new JSONObject(event.toString()).put("utterance_id", "u2"));
            newer.countDown();
            server.await(2);
            for (int i = 0; i < 100 && replies.isEmpty(); i++) Thread.sleep(20);
            // The late answer for u1 is logged as stale and dropped, and the first reply delivered
            // is u2's.
            assertTrue(log.toString(), log.contains("HTTP stale reply discarded u1"));
            assertEquals("u2", replies.get(0).getString("utterance_id"));
            sink.accept(new JSONObject(event.toString()).put("utterance_id", "u3"));
            server.await(3);
            for (int i = 0; i < 100 && log.stream().noneMatch(line -> line.contains("Too many options")); i++) Thread.sleep(20);
            // The reply with seven options is rejected, so only u2's reply was delivered.
            assertEquals(1, replies.size());
            // With remoteProducer set, u4 is written but not posted, so the server still has the
            // bodies for u1, u2 and u3 only.
            sink.remoteProducer = true;
            sink.accept(new JSONObject(event.toString()).put("utterance_id", "u4"));
            sink.close();
            assertEquals(3, server.bodies.size());
            // Every accepted event, final or not, posted or not, is a line in transcripts.jsonl:
            // u0 to u4.
            assertEquals(5, Files.readAllLines(new File(app.getFilesDir(), "transcripts.jsonl").toPath()).size());
        }
    }

    @Test public void replyFeedReportsAFatalGatewayStatusOnceAndStops() throws Exception {
        try (Loopback server = new Loopback(body -> new Object[]{401, "{}"})) {
            List<String> errors = new CopyOnWriteArrayList<>();
            // server.url("") is the bare base address; the feature builds its request paths on top
            // of it.
            TranscriptReplyFeature feature = new TranscriptReplyFeature(app, server.url(""), TOKEN, "key", new TranscriptReplyFeature.Listener() {
                @Override public void onOptions(String session, String utterance, String text, JSONObject options) { }
                @Override public void onError(String message) { errors.add(message); }
            });
            feature.startFromNow();
            server.await(1);
            for (int i = 0; i < 90; i++) idle(20); // longer than the 1.5 s retry delay
            feature.stop();
            // 401 counts as fatal: one error message and one request, with no retry inside the 1.8
            // s waited.
            assertEquals(List.of("文字接口返回 HTTP 401"), errors);
            assertEquals(1, server.bodies.size());
        }
    }

    /**
     * Overwrites the file, so each loop row above replaces the configuration of the one before.
     */
    private void write(String name, JSONObject value) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The sleep gives background threads real time; advancing the main looper by the same span
     * runs what they posted to the main thread.
     */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * findViewsWithText matches a substring of the text, ignoring case, so a short text such as
     * "悲伤" finds any view that contains it.
     */
    private static ArrayList<View> all(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    private static View find(View root, String text) {
        ArrayList<View> out = all(root, text);
        if (out.isEmpty()) throw new AssertionError("not shown: " + text);
        return out.get(0);
    }

    /** A loopback HTTP server for these rules: records each request (body, Authorization, URI) and answers {status, body} from the given rule. */
    private static final class Loopback implements AutoCloseable {
        /**
         * Filled before the answer is computed, so await counts requests received, not requests
         * answered.
         */
        final List<String> bodies = new CopyOnWriteArrayList<>(), auth = new CopyOnWriteArrayList<>(), uris = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        Loopback(Function<String, Object[]> answer) throws Exception {
            // Port 0 lets the system choose a free port, which url reads back; 8 is the backlog.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
            // One context at "/" handles every path, so clients can be given any path on this
            // server.
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                uris.add(exchange.getRequestURI().toString());
                bodies.add(body);
                // A missing header is recorded as the string "null".
                auth.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                // The rule runs on the handler thread and may block, as the latch and sleep rules
                // above do.
                Object[] reply = answer.apply(body);
                byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            });
            // A cached pool lets a blocked answer (u1's latch, the 300 ms delay) run alongside
            // later requests instead of holding them up.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }

        String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

        /**
         * Polls for up to 250 × 20 ms = 5 s, then requires the exact count, so extra requests also
         * fail.
         */
        void await(int count) throws InterruptedException {
            for (int i = 0; i < 250 && bodies.size() < count; i++) Thread.sleep(20);
            assertEquals(count, bodies.size());
        }

        /**
         * stop(0) closes at once, without waiting for exchanges still open.
         */
        @Override public void close() { server.stop(0); }
    }
}
