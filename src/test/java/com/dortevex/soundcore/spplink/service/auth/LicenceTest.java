/*
 * Tests the two halves of SDK authorization. The offline half is OfflineLicenseManager checking an
 * RSA-signed JSON licence against a public key made fresh here. The online half is
 * AuthHttpClientAndroid mapping server answers into AuthResult, tested against a local HttpServer
 * whose URL path chooses the reply.
 */
package com.dortevex.soundcore.spplink.service.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK authorization's two halves: the offline licence (test key pair, never the SDK's) and the online token answer mapping. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * The same string is signed and then verified, so it must be built identically both times.
     */
    private static String licence(long expire, String user) {
        return "{\"app_id\":\"bean\",\"user_id\":\"" + user + "\",\"device_id\":\"phone-1\",\"license_expire_time\":" + expire + "}";
    }

    /**
     * Reads the result once verifyLicenseFromFullJson returns; a callback run later would leave
     * out[0] null and the asserts would fail with a NullPointerException.
     */
    private static AuthResult verify(String json, String signature) {
        AuthResult[] out = new AuthResult[1];
        OfflineLicenseManager.INSTANCE.verifyLicenseFromFullJson(json, signature, result -> out[0] = result);
        return out[0];
    }

    /** Good signature and future expiry pass; a past epoch expiry is refused (8003); a licence altered after signing gives 1001. */
    @Test public void managerChecksSignatureAndExpiry() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded gives the X.509 SubjectPublicKeyInfo form, wrapped here as PEM with
        // 76-character MIME lines.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        OfflineLicenseManager.INSTANCE.initialize(pem);
        // Expiry is in epoch seconds, so 3600 is one hour ahead and 60 one minute past.
        long now = System.currentTimeMillis() / 1000;
        Signature signer = Signature.getInstance("SHA256withRSA");
        String[] sig = new String[2];
        long[] expiry = {now + 3600, now - 60};
        for (int i = 0; i < 2; i++) {
            // initSign is called again on each pass so each signature covers only that licence's
            // bytes.
            signer.initSign(keys.getPrivate());
            signer.update(licence(expiry[i], "user-1").getBytes(StandardCharsets.UTF_8));
            sig[i] = Base64.getEncoder().encodeToString(signer.sign());
        }
        try {
            AuthResult good = verify(licence(expiry[0], "user-1"), sig[0]);
            assertTrue(good.getSuccess() && good.getLicenseValid());
            assertEquals(expiry[0], good.getLicenseExpireTime());

            AuthResult expired = verify(licence(expiry[1], "user-1"), sig[1]);
            assertFalse(expired.getSuccess() || expired.getLicenseValid());
            assertEquals(8003, expired.getError().getCode());

            // user-2 with user-1's signature: the signature no longer matches the bytes, so
            // verification fails rather than expiry.
            AuthResult forged = verify(licence(expiry[0], "user-2"), sig[0]);
            assertFalse(forged.getSuccess());
            assertEquals(1001, forged.getError().getCode());
        } finally {
            // The manager is a singleton; releasing it in finally keeps this test key from staying
            // installed after the test.
            OfflineLicenseManager.INSTANCE.release();
        }
    }

    /** The online client: code 0, 1 and 8003 (token expired) count as success; 8002, other codes and HTTP 503 fail. */
    @Test public void onlineClientMapsAnswers() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The endpoint names the answer: /s<status> answers that HTTP status, /c<code> HTTP 200 with that code.
            String answer = exchange.getRequestURI().getPath().substring(1);
            // For "/c8003" the answer is "c8003": body code 8003 with HTTP 200; for "/s503" the
            // body code is 503 and the HTTP status is also 503.
            byte[] body = ("{\"code\":" + answer.substring(1) + ",\"message\":\"m\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.startsWith("s") ? Integer.parseInt(answer.substring(1)) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AuthHttpClientAndroid client = new AuthHttpClientAndroid();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] endpoints = {"/c0", "/c1", "/c8003", "/c8002", "/c42", "/s503"};
            boolean[] success = {true, true, true, false, false, false};
            // 0 here means no error object; "/c1" passes with no error at all.
            int[] codes = {0, 0, 8003, 8002, 42, 503};
            for (int i = 0; i < endpoints.length; i++) {
                CompletableFuture<AuthResult> heard = new CompletableFuture<>();
                // The endpoint is given as the path under base; the callback completes the future.
                client.authenticate(base, endpoints[i], "user-1", "phone-1", "token", "D3200", "V1.3.02", heard::complete);
                // Waits at most 10 s, otherwise TimeoutException fails the test.
                AuthResult result = heard.get(10, TimeUnit.SECONDS);
                assertEquals(endpoints[i], success[i], result.getSuccess());
                assertEquals(endpoints[i], codes[i], result.getError() == null ? 0 : result.getError().getCode());
                // Only the 8003 answer sets tokenExpired.
                assertEquals(endpoints[i], i == 2, result.getTokenExpired());
            }
        } finally {
            client.close();
            server.stop(0);
        }
    }
}
