/*
 * Checks two things: how LobbyApi.parseResponse turns HTTP answers into a JSON object or an
 * ApiException, and which error codes and messages Errors.describe passes through or replaces with
 * Chinese text. The responses are built by hand, so no network is involved.
 */
package cn.evnodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

/** The rules the screens rest on: how answers become ApiException, and which codes Errors leaves alone. */
class ApiRulesTest {
    /**
     * A fake HttpResponse whose record components supply statusCode, body and headers. The
     * remaining members return fixed values.
     */
    private record Answer(int statusCode, String body, HttpHeaders headers) implements HttpResponse<String> {
        Answer(int status, String body, String... header) {
            // The optional varargs give one header as a name and a value, and only the first pair
            // is read. The filter accepts every header.
            this(status, body, HttpHeaders.of(header.length == 0 ? Map.of() : Map.of(header[0], List.of(header[1])),
                    (name, value) -> true));
        }

        public HttpRequest request() { return null; }
        public Optional<HttpResponse<String>> previousResponse() { return Optional.empty(); }
        public Optional<SSLSession> sslSession() { return Optional.empty(); }
        public URI uri() { return URI.create("https://lobby.example/"); }
        public HttpClient.Version version() { return HttpClient.Version.HTTP_1_1; }
    }

    private static ApiException refused(Answer answer) {
        // Asserts that parsing fails with an ApiException and returns it so the caller can inspect
        // it.
        return assertThrows(ApiException.class, () -> LobbyApi.parseResponse(answer));
    }

    @Test
    void parseResponseMapsStatusErrorAndRetryAfter() throws IOException {
        // A 204 with an empty body yields an empty JSON object rather than an error.
        assertEquals(new JsonObject(), LobbyApi.parseResponse(new Answer(204, "")));
        ApiException storage = refused(new Answer(503, "{\"error\":\"storage_low\"}", "Retry-After", "90"));
        assertTrue(storage.storagePaused());
        assertEquals(90, storage.retryAfterSeconds());
        assertTrue(refused(new Answer(401, "{\"error\":\"invalid_device\"}")).identityExpired());
        // A body that is not JSON falls back to the code "http_" plus the status, for example
        // "http_404". The 502 case shows the same text is also used as the message.
        assertEquals("http_404", refused(new Answer(404, "<html>not here</html>")).code());
        assertEquals("http_502", refused(new Answer(502, "")).getMessage());
    }

    @Test
    void describePassesScreenCodesAndChineseThrough() {
        // Errors.describe leaves these codes unchanged.
        for (String code : List.of("verified_room_required", "room_management_denied", "protected_member",
                "member_not_found", "friend_not_found", "already_friends", "accept_existing_request", "friend_blocked"))
            assertEquals(code, Errors.describe(new ApiException(code, "", 409)));
        assertEquals("两次密码不一致", Errors.describe(new IOException("两次密码不一致")));
        // By contrast, invalid_password and identity_changed are replaced with text, and a timeout
        // wrapped in a CompletionException is unwrapped before it is described.
        assertEquals("房间密码错误", Errors.describe(new ApiException("invalid_password", "", 403)));
        assertEquals("mclink 身份已切换，请重新加入房间", Errors.describe(new IOException("identity_changed")));
        assertEquals("连接超时，请检查网络后重试",
                Errors.describe(new CompletionException(new HttpTimeoutException("slow"))));
    }
}
