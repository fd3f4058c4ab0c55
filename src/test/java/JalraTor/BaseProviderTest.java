package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseProviderTest {

    private HttpServer tokenServer;
    private final List<Map<String, String>> tokenRequests = new ArrayList<Map<String, String>>();
    private String tokenAnswer;
    private int tokenStatus = 200;

    private final LinkedBlockingQueue<String> logged = new LinkedBlockingQueue<String>();

    private final BaseProvider provider = new BaseProvider(null, new Object()) {
        @Override
        public void logWithLevel(int level, String message) {
            logged.add(message);
        }
    };

    @BeforeEach
    void startTokenServer() throws Exception {
        tokenServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tokenServer.createContext("/token", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            tokenRequests.add(BaseProvider.parseQuery(body));
            byte[] answer = tokenAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(tokenStatus, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        tokenServer.start();
        provider.setTokenUrl("http://localhost:" + tokenServer.getAddress().getPort() + "/token");
    }

    @AfterEach
    void stop() {
        provider.stopWebServer();
        tokenServer.stop(0);
    }

    private static String jwt(String payload) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    void refreshGrantGivesATokenThatIsKeptUntilARefreshIsRequired() {
        tokenAnswer = "{\"access_token\":\"" + jwt("{\"sub\":\"alice\",\"aud\":\"drive\"}")
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"r2\"}";
        provider.setRefreshToken("r1");
        provider.setClientId("client");

        String token = provider.requestAccessToken(false);

        assertEquals("refresh_token", tokenRequests.get(0).get("grant_type"));
        assertEquals("r1", tokenRequests.get(0).get("refresh_token"));
        assertEquals("client", tokenRequests.get(0).get("client_id"));
        assertEquals("r2", provider.getRefreshToken());
        assertEquals(3600, provider.getAccessTokenExpiration());
        provider.setJwtXPath("/json/sub");
        assertEquals("alice", provider.getJwtXText());

        assertEquals(token, provider.requestAccessToken(false));
        assertEquals(1, tokenRequests.size());
        provider.requestAccessToken(true);
        assertEquals(2, tokenRequests.size());
        assertEquals("r2", tokenRequests.get(1).get("refresh_token"));
    }

    @Test
    void errorAnswerAndMissingGrantAreRefused() {
        tokenStatus = 400;
        tokenAnswer = "{\"error\":\"invalid_grant\",\"error_description\":\"expired\"}";
        provider.setRefreshToken("old");
        ProtocolException refused = assertThrows(ProtocolException.class, () -> provider.requestAccessToken(false));
        assertTrue(refused.getMessage().contains("invalid_grant: expired"), refused.getMessage());

        BaseProvider unset = new BaseProvider(null, new Object());
        unset.setTokenUrl("http://localhost:1/token");
        assertEquals(816, assertThrows(ProtocolException.class, () -> unset.requestAccessToken(false)).getCode());
    }

    @Test
    void authorizationCodeComesBackThroughTheWebServerWithPkce() throws Exception {
        tokenAnswer = "{\"access_token\":\"a1\",\"token_type\":\"Bearer\"}";
        provider.setAuthorizationUrl("https://auth.example/authorize");
        provider.setClientId("client");
        provider.setUsePkce(true);
        provider.setPkceChallengeEncoding(2);
        provider.setBrowserResponseTimeout(20);

        AtomicReference<String> challenge = new AtomicReference<String>();
        Thread browser = new Thread(() -> {
            try {
                String line;
                do {
                    line = logged.poll(20, TimeUnit.SECONDS);
                } while (line != null && !line.startsWith("Authorize in a browser: "));
                Map<String, String> auth = BaseProvider.parseQuery(URI.create(line.substring(24)).getRawQuery());
                challenge.set(auth.get("code_challenge") + " " + auth.get("code_challenge_method"));
                String back = auth.get("redirect_uri") + "/?code=c1&state=" + auth.get("state");
                HttpURLConnection c = (HttpURLConnection) URI.create(back).toURL().openConnection();
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        browser.start();

        assertEquals("a1", provider.requestAccessToken(false));
        browser.join();

        Map<String, String> exchange = tokenRequests.get(0);
        assertEquals("authorization_code", exchange.get("grant_type"));
        assertEquals("c1", exchange.get("code"));
        assertEquals(provider.pkceChallenge(exchange.get("code_verifier")) + " S256", challenge.get());
        assertTrue(exchange.get("redirect_uri").startsWith("http://localhost:"));
        assertFalse(provider.isWebServerActive());
    }

    @Test
    void pkceS256ChallengeIsTheRfc7636Example() {
        provider.setPkceChallengeEncoding(2);
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                provider.pkceChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        provider.setPkceChallengeEncoding(1);
        assertEquals("plain", provider.pkceChallenge("plain"));
    }
}
