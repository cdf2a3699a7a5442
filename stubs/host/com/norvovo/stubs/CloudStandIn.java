/*
 * Stand-in for the services the app and its SDK reach over the network: the voice cloud at https://voice-cloud.example
 * (enrolment, SDK authorization, privacy page, audio chunks, transcript and analysis feeds, reply interest, replies),
 * the chat-completions API at https://api.deepseek.com, the SDK's licence server at https://speaker-api(-ci).example
 * (always refuses: HTTP 200 {"code":8002}) and the local transcript receiver at http://127.0.0.1:8765/transcripts.
 * One HTTPS server on 127.0.0.1:443 (stubs/hosts maps the names there) with a self-signed certificate that the JDK's
 * keytool makes at run time; this JVM then trusts it as a phone trusts an installed CA. Speech recognition, emotion
 * and language models are not rebuilt: plain rules computed from the input (CloudRules).
 * Settings (system properties): cloud.codes (valid activation codes, comma separated), cloud.chat.keys (API keys the
 * chat-completions stand-in accepts besides enrolled ones), cloud.warnings (warning words), cloud.licence.seconds
 * (lifetime of an issued SDK licence), cloud.keystore (where the certificate is kept).
 */
package com.norvovo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudStandIn {
    public static final String DEFAULT_CODE = "BEAN-TRIAL-0001", DEFAULT_CHAT_KEY = "sk-stand-in-chat-key";
    static final String ORIGIN = "https://voice-cloud.example";
    private static CloudStandIn running;
    private static IllegalStateException failed;

    private final List<String> codes = setting("cloud.codes", DEFAULT_CODE);
    private final List<String> chatKeys = setting("cloud.chat.keys", DEFAULT_CHAT_KEY);
    private final List<String> warnings = setting("cloud.warnings", "小心,让开,危险,救命,着火,快跑");
    private final long licenceSeconds = Long.getLong("cloud.licence.seconds", 30L * 24 * 3600);
    private final Map<String, Enrolment> enrolments = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String[]> interest = new ConcurrentHashMap<>();
    private final Feed transcripts = new Feed(), analysis = new Feed();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong utterances = new AtomicLong();
    private final String saySession = "live-" + Long.toString(System.currentTimeMillis(), 36);

    /** Starts the servers once for this JVM (class loader) and returns them. */
    public static synchronized CloudStandIn start() {
        if (running == null && failed == null) {
            try {
                running = new CloudStandIn();
            } catch (Exception error) {
                failed = new IllegalStateException("cloud stand-in did not start", error);
            }
        }
        if (failed != null) throw failed;
        return running;
    }

    private CloudStandIn() throws Exception {
        SSLContext tls = tls();
        HttpsServer https = (HttpsServer) bind(443, true);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.start();
        HttpServer local = bind(8765, false);
        local.createContext("/transcripts", this::receive);
        local.setExecutor(Executors.newCachedThreadPool(daemon()));
        local.start();
    }

    /** Someone near the bean says this: the bean's audio path would publish it as a final transcript. */
    public void say(String text) {
        try {
            publish(transcript(saySession, "bean_live", "", text));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** What the local receiver at 8765 was sent, in order (one entry per idempotency key). */
    public List<JSONObject> received() { return Collections.unmodifiableList(received); }

    private static final class Enrolment {
        final String id, secret, write, read, analysisRead, control, apiKey;
        JSONObject sdk;
        Enrolment(String id, String secret, String[] tokens) {
            this.id = id; this.secret = secret;
            write = tokens[0]; read = tokens[1]; analysisRead = tokens[2]; control = tokens[3]; apiKey = tokens[4];
        }
    }

    private static final class Session {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int rate, channels, chunks;
        boolean ended;
    }

    private static final class Refusal extends RuntimeException {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    /** An ordered event log read by cursor (the index after the last event read) with long polls. */
    private static final class Feed {
        private final List<JSONObject> events = new ArrayList<>();
        private final List<String> owners = new ArrayList<>();

        synchronized void add(String owner, JSONObject event) throws JSONException {
            event.put("event_id", String.valueOf(events.size() + 1));
            events.add(event);
            owners.add(owner);
            notifyAll();
        }

        synchronized String latest() { return String.valueOf(events.size()); }

        synchronized JSONObject page(String cursor, String viewer, String source, int limit, long waitMs) throws Exception {
            int from;
            try {
                from = "latest".equals(cursor) ? events.size() : Integer.parseInt(cursor);
            } catch (NumberFormatException bad) {
                throw new Refusal(400, "bad cursor");
            }
            if (from < 0 || from > events.size()) throw new Refusal(410, "cursor expired");
            JSONArray out = new JSONArray();
            int next = from;
            // Waits in slices so the wait needs no clock (Robolectric fakes the app's clocks).
            for (long waited = 0; ; waited += 50) {
                for (; next < events.size() && out.length() < limit; next++) {
                    JSONObject event = events.get(next);
                    if ((owners.get(next) == null || owners.get(next).equals(viewer))
                            && (source == null || source.equals(event.optString("source")))) out.put(event);
                }
                if (out.length() > 0 || waited >= waitMs) break;
                wait(50);
            }
            return new JSONObject().put("events", out).put("next_cursor", String.valueOf(next))
                    .put("has_more", next < events.size()).put("server_time_ms", System.currentTimeMillis());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (route) {
                case "POST /v1/enroll": send(exchange, 200, enroll(body(exchange))); break;
                case "GET /v1/sdk-auth": {
                    Enrolment enrolment = need(exchange, e -> e.read);
                    enrolment.sdk = sdkAuth(enrolment);
                    send(exchange, 200, enrolment.sdk);
                    break;
                }
                case "GET /privacy.html": send(exchange, 200, PRIVACY); break;
                case "POST /v1/audio/chunks": send(exchange, 202, chunk(need(exchange, e -> e.write), body(exchange))); break;
                case "GET /v1/transcripts/cursor":
                    need(exchange, e -> e.read);
                    send(exchange, 200, new JSONObject().put("cursor", transcripts.latest()));
                    break;
                case "GET /v1/transcripts": {
                    Enrolment enrolment = need(exchange, e -> e.read);
                    send(exchange, 200, transcripts.page(query.getOrDefault("cursor", ""), enrolment.id,
                            query.get("source"), limit(query), wait(query)));
                    break;
                }
                case "GET /v1/analysis": {
                    Enrolment enrolment = need(exchange, e -> e.analysisRead);
                    send(exchange, 200, analysis.page(query.getOrDefault("cursor", ""), enrolment.id, null,
                            limit(query), wait(query)));
                    break;
                }
                case "POST /v1/reply-interest": send(exchange, 200, interest(need(exchange, e -> e.control), body(exchange))); break;
                case "POST /v1/replies": {
                    need(exchange, e -> e.apiKey);
                    String text = body(exchange).optString("text").trim();
                    if (text.isEmpty()) throw new Refusal(400, "text required");
                    send(exchange, 200, new JSONObject().put("options", CloudRules.options(text, null)));
                    break;
                }
                case "POST /chat/completions": send(exchange, 200, chat(exchange)); break;
                case "POST /":
                case "POST /v1/third_party_sdk/validate_token":
                    // The licence server stand-in refuses every token: the SDK's licence check stays in force.
                    send(exchange, 200, new JSONObject().put("code", 8002).put("message", "refused by the licence server stand-in"));
                    break;
                default: throw new Refusal(404, "no such endpoint");
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.code, error(refusal.getMessage()));
        } catch (JSONException | IllegalArgumentException bad) {
            send(exchange, 400, error("bad request: " + bad.getMessage()));
        } catch (IOException gone) {
            // The client closed the connection (e.g. a long poll ended by close()): nothing to answer.
        } catch (Exception failure) {
            System.err.println("cloud stand-in: " + failure);
            send(exchange, 500, error("internal error"));
        } finally {
            exchange.close();
        }
    }

    private JSONObject enroll(JSONObject in) throws JSONException {
        String id = in.optString("installation_id"), secret = in.optString("installation_secret");
        if (!codes.contains(in.optString("activation_code").trim())) throw new Refusal(403, "activation code not valid");
        if (id.isEmpty() || secret.length() < 32) throw new Refusal(400, "installation id and secret required");
        Enrolment old = enrolments.get(id);
        if (old != null && !old.secret.equals(secret)) throw new Refusal(403, "installation secret does not match");
        String[] tokens = new String[5];
        for (int i = 0; i < tokens.length; i++) tokens[i] = token();
        Enrolment enrolment = new Enrolment(id, secret, tokens);
        enrolment.sdk = sdkAuth(enrolment);
        // A new enrolment of the same installation replaces its tokens; the old ones stop working.
        enrolments.put(id, enrolment);
        return new JSONObject()
                .put("backend", new JSONObject().put("enabled", true)
                        .put("audio_endpoint", ORIGIN + "/v1/audio/chunks").put("write_token", enrolment.write))
                .put("reply", new JSONObject().put("gateway_url", ORIGIN).put("read_token", enrolment.read)
                        .put("api_key", enrolment.apiKey).put("model", "deepseek-flash")
                        .put("reply_endpoint", ORIGIN + "/v1/replies").put("combined_replies", true))
                .put("analysis", new JSONObject().put("enabled", true)
                        .put("analysis_endpoint", ORIGIN + "/v1/analysis")
                        .put("read_token", enrolment.analysisRead).put("control_token", enrolment.control))
                .put("sdk_auth", enrolment.sdk);
    }

    /** The fields SDKInitConfig takes. No stand-in can sign with the vendor's key, so the SDK refuses this licence. */
    private JSONObject sdkAuth(Enrolment enrolment) throws JSONException {
        String licence = new JSONObject().put("app_id", "beantest").put("user_id", "user-" + enrolment.id)
                .put("device_id", enrolment.id)
                .put("license_expire_time", System.currentTimeMillis() / 1000 + licenceSeconds).toString();
        try {
            // A SHA-256 digest of the licence, Base64: shaped like a signature, but not one.
            String digest = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(licence.getBytes(StandardCharsets.UTF_8)));
            return new JSONObject().put("user_id", "user-" + enrolment.id).put("device_id", enrolment.id)
                    .put("token", token()).put("license_json", licence).put("license_signature", digest)
                    .put("environment", "DEVELOPMENT");
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JSONObject chunk(Enrolment enrolment, JSONObject in) throws JSONException {
        String id = in.getString("session_id");
        int rate = in.getInt("sample_rate"), channels = in.getInt("channels");
        long sequence = in.getLong("sequence");
        if (id.isEmpty() || !"pcm_s16le".equals(in.optString("encoding"))
                || (rate != 16_000 && rate != 48_000) || (channels != 1 && channels != 2))
            throw new Refusal(400, "16/48 kHz pcm_s16le, 1 or 2 channels, and a session id required");
        byte[] pcm = Base64.getDecoder().decode(in.getString("audio_base64"));
        JSONObject done = null;
        Session session;
        synchronized (sessions) {
            session = sessions.computeIfAbsent(enrolment.id + "/" + id, key -> new Session());
            if (session.chunks == 0) { session.rate = rate; session.channels = channels; }
            // A repeat of a chunk already kept (a retry after a lost answer) is acknowledged, not kept twice.
            if (sequence < session.chunks) return new JSONObject().put("accepted", false).put("duplicate", true);
            if (sequence > session.chunks || session.ended || rate != session.rate || channels != session.channels
                    || in.getLong("start_sample") != session.pcm.size() / (2L * channels))
                throw new Refusal(409, "chunk out of sequence for this session");
            session.pcm.write(pcm, 0, pcm.length);
            session.chunks++;
            if (in.optBoolean("end")) {
                session.ended = true;
                done = transcript(id, in.optString("source"), in.optString("device_sn"),
                        CloudRules.describe(session.pcm.toByteArray(), rate, channels, session.chunks));
            }
        }
        if (done != null) publish(done);
        return new JSONObject().put("accepted", true).put("sequence", sequence).put("bytes", session.pcm.size());
    }

    private JSONObject interest(Enrolment enrolment, JSONObject in) throws JSONException {
        String epoch = in.getString("epoch");
        if (epoch.isEmpty()) throw new Refusal(400, "epoch required");
        boolean enabled = in.getBoolean("enabled");
        // A subscription lapses a minute after its last renewal.
        if (enabled) interest.put(epoch, new String[]{enrolment.id, String.valueOf(System.currentTimeMillis() + 60_000)});
        else interest.remove(epoch);
        return new JSONObject().put("epoch", epoch).put("enabled", enabled);
    }

    private JSONObject chat(HttpExchange exchange) throws JSONException {
        String key = bearer(exchange);
        if (!chatKeys.contains(key)) need(exchange, e -> e.apiKey);
        JSONObject in = body(exchange);
        JSONArray messages = in.getJSONArray("messages");
        if (in.optString("model").isEmpty()) throw new Refusal(400, "model required");
        String said = "";
        for (int i = 0; i < messages.length(); i++)
            if ("user".equals(messages.getJSONObject(i).optString("role"))) said = messages.getJSONObject(i).getString("content");
        // The app's user message is "<label>:\n<what was said>", maybe followed by a blank line and a retry note.
        if (said.contains("\n")) said = said.substring(said.indexOf('\n') + 1);
        if (said.contains("\n\n")) said = said.substring(0, said.indexOf("\n\n"));
        if (said.trim().isEmpty()) throw new Refusal(400, "no user message");
        String content = new JSONObject().put("options", CloudRules.options(said.trim(), null)).toString();
        return new JSONObject().put("id", "chatcmpl-" + token().substring(0, 12)).put("object", "chat.completion")
                .put("model", in.getString("model"))
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
                        .put("message", new JSONObject().put("role", "assistant").put("content", content))));
    }

    /** The local receiver: keeps each final once (by idempotency key) and answers with reply options. */
    private void receive(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "POST only");
            JSONObject in = body(exchange);
            String key = String.valueOf(exchange.getRequestHeaders().getFirst("Idempotency-Key"));
            synchronized (received) {
                boolean seen = false;
                for (JSONObject item : received) seen |= key.equals(item.optString("idempotency_key"));
                if (!seen) received.add(new JSONObject(in.toString()).put("idempotency_key", key));
            }
            String text = in.optString("text").trim();
            send(exchange, 200, text.isEmpty() ? new JSONObject().put("received", true)
                    : new JSONObject().put("received", true).put("options", CloudRules.options(text, null)));
        } catch (Refusal refusal) {
            send(exchange, refusal.code, error(refusal.getMessage()));
        } catch (Exception bad) {
            send(exchange, 400, error("bad request"));
        } finally {
            exchange.close();
        }
    }

    private JSONObject transcript(String session, String source, String device, String text) throws JSONException {
        return new JSONObject().put("type", "transcript.final").put("session_id", session)
                .put("utterance_id", "utt-" + utterances.incrementAndGet()).put("text", text).put("is_final", true)
                .put("source", source).put("device_sn", device).put("received_at_ms", System.currentTimeMillis());
    }

    /** Publishes a final transcript and the analysis derived from it. */
    private void publish(JSONObject transcript) throws JSONException {
        long started = System.currentTimeMillis();
        transcripts.add(null, transcript);
        String text = transcript.getString("text");
        String[] mood = CloudRules.emotion(text);
        for (String word : warnings)
            if (text.contains(word)) analysis.add(null, derived(transcript).put("type", "danger.speech").put("phrase", word));
        analysis.add(null, derived(transcript).put("type", "emotion.estimate").put("emotion", mood[0])
                .put("tone", mood[1]).put("evidence", mood[2]).put("speaker_id", JSONObject.NULL));
        for (Map.Entry<String, String[]> entry : interest.entrySet()) {
            if (Long.parseLong(entry.getValue()[1]) < System.currentTimeMillis()) { interest.remove(entry.getKey()); continue; }
            analysis.add(entry.getValue()[0], derived(transcript).put("type", "reply.options")
                    .put("reply_epoch", entry.getKey()).put("emotion", mood[0]).put("tone", mood[1])
                    .put("options", CloudRules.options(text, mood[0])));
        }
        analysis.add(null, derived(transcript).put("type", "analysis.checked")
                .put("request_ms", System.currentTimeMillis() - started));
    }

    private static JSONObject derived(JSONObject transcript) throws JSONException {
        return new JSONObject().put("session_id", transcript.getString("session_id"))
                .put("utterance_id", transcript.getString("utterance_id")).put("text", transcript.getString("text"))
                .put("source", transcript.getString("source"))
                .put("utterance_time_ms", transcript.getLong("received_at_ms"))
                .put("created_at_ms", System.currentTimeMillis());
    }

    private Enrolment need(HttpExchange exchange, Function<Enrolment, String> token) {
        String given = bearer(exchange);
        for (Enrolment enrolment : enrolments.values()) if (token.apply(enrolment).equals(given)) return enrolment;
        throw new Refusal(401, "token not valid for this endpoint");
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static int limit(Map<String, String> query) {
        return Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "20"))));
    }

    private static long wait(Map<String, String> query) {
        return Math.max(0, Math.min(20_000, Long.parseLong(query.getOrDefault("wait_ms", "0"))));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            out.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static JSONObject body(HttpExchange exchange) throws JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readNBytes(2_000_001);
            if (bytes.length > 2_000_000) throw new Refusal(413, "body too large");
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new Refusal(400, "unreadable body");
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof String
                ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static List<String> setting(String name, String fallback) {
        List<String> out = new ArrayList<>();
        for (String item : System.getProperty(name, fallback).split(",")) if (!item.trim().isEmpty()) out.add(item.trim());
        return out;
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return task -> {
            Thread thread = new Thread(task, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Binds 127.0.0.1:port, waiting up to a minute while another run still holds it. */
    private static HttpServer bind(int port, boolean secure) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        for (int attempt = 0; ; attempt++) {
            try {
                return secure ? HttpsServer.create(address, 64) : HttpServer.create(address, 64);
            } catch (BindException busy) {
                if (attempt >= 120) throw busy;
                Thread.sleep(500);
            }
        }
    }

    /**
     * The server's key and certificate (made by keytool once, kept at cloud.keystore) and this JVM's trust in it:
     * the default SSL context, HttpsURLConnection's default factory and javax.net.ssl.trustStore (which OkHttp
     * reads) all trust the usual CAs plus this certificate.
     */
    private static SSLContext tls() throws Exception {
        char[] password = "stand-in".toCharArray();
        File store = new File(System.getProperty("cloud.keystore", "target/cloud-standin.p12")).getAbsoluteFile();
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            File made = new File(store.getPath() + "." + ProcessHandle.current().pid());
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=voice-cloud.example", "-ext", "SAN=dns:voice-cloud.example,dns:speaker-api.example,"
                    + "dns:speaker-api-ci.example,dns:api.deepseek.com,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", made.getPath(), "-storepass", "stand-in")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            Files.move(made.toPath(), store.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, password); }
        KeyStore system = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            system.load(in, "changeit".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        for (String alias : Collections.list(system.aliases()))
            if (system.isCertificateEntry(alias)) trust.setCertificateEntry(alias, system.getCertificate(alias));
        trust.setCertificateEntry("cloud-stand-in", keys.getCertificate("cloud"));
        File trustFile = new File(store.getPath() + ".trust-" + ProcessHandle.current().pid());
        try (OutputStream out = new FileOutputStream(trustFile)) { trust.store(out, password); }
        trustFile.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The default provider here: under Robolectric that is Conscrypt, and the JDK's own TLS engine then fails.
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        return server;
    }

    private static final String PRIVACY = "<!doctype html><html lang=\"zh\"><meta charset=\"utf-8\"><title>隐私与使用说明</title>"
            + "<h1>隐私与使用说明</h1><p>开始录音后，录音豆的声音以 PCM 分块上传到云端，用于生成字幕、危险音与情绪提示和候选回复。"
            + "云端按会话短期保存收到的音频；对话档案保存在手机本机。只有点选回复才朗读。</p>"
            + "<p>（本页由本机云端替身提供。）</p></html>";
}
