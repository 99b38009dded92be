/*
 * Client calls for a room's character endpoints on the lobby service. guest checks that the room
 * access is still current and that the signed-in identity matches the one the access belongs to,
 * then sends the request with both the bearer token and the room access token. mine and choose go
 * through guest. manage authenticates with the supplied host token, or with the identity token
 * when that is blank. publish posts the server's character catalog with the host token and passes
 * the reply to LegacyCharacters.sync.
 */
package cn.evnodex.client;

import cn.evnodex.server.LegacyCharacters;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

final class CharacterApi {
  /**
   * Access tokens of rooms that reported character protocol 1; entries are only ever added.
   */
  private static final Set<String> supported = ConcurrentHashMap.newKeySet();

  private CharacterApi() {
  }

  static void remember(String access, int protocol) {
    // Any protocol other than 1 is ignored, so supported(room) stays false until remember sees
    // that room's token with 1.
    if (protocol == 1) supported.add(access);
  }

  static boolean supported(LobbyApi.Room room) { return supported.contains(room.accessToken()); }
  /**
   * The room id is form-encoded, so "a b" becomes "a+b". The trailing slash lets callers append
   * suffixes such as "me" or "choose" directly.
   */
  static String path(String room) { return "/v1/rooms/"
      + URLEncoder.encode(room, StandardCharsets.UTF_8) + "/characters/"; }

  static JsonObject mine(LobbyApi.Room room, String query) throws Exception {
      return mine(room, query, 0);
  }
  /**
   * The launcher profile id is sent along with the encoded query and page. A non-blank playerName
   * in the reply is stored under this room's access token.
   */
  static JsonObject mine(LobbyApi.Room room, String query, int page) throws Exception {
      String hint = Minecraft.getInstance().getUser().getProfileId().toString();
      JsonObject data = guest(room, "GET", "me?query="
          + URLEncoder.encode(query, StandardCharsets.UTF_8)
          + "&launcherUuid=" + hint + "&page=" + page, null);
      if (data.has("playerName") && !data.get("playerName").getAsString().isBlank())
          LobbyApi.rememberPlayerName(room.accessToken(), data.get("playerName").getAsString());
      return data;
  }

  static JsonObject guest(LobbyApi.Room room, String method, String suffix, JsonObject body)
      throws Exception {
    LobbyApi.requireCurrentAccess(room);
    IdentityClient.Credential auth = IdentityClient.credential();
    // Fails with identity_changed when the current credential's user differs from the one the room
    // access was obtained for.
    if (!auth.userId().equals(LobbyApi.accessIdentity(room))) throw new IOException("identity_changed");
    HttpRequest.Builder builder = HttpRequest.newBuilder(
        URI.create("https://lobby.example" + path(room.id()) + suffix))
        .timeout(Duration.ofSeconds(18))
        .header("Authorization", "Bearer " + auth.token())
        .header("X-Access-Token", room.accessToken());
    // Any method other than GET is sent as a JSON POST, so body must be non-null in that case.
    if (method.equals("GET")) builder.GET();
    else builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    return LobbyApi.parseResponse(LobbyApi.HTTP.send(builder.build(),
        HttpResponse.BodyHandlers.ofString()));
  }

  static JsonObject manage(String room, String host, String method, String suffix, JsonObject body)
      throws Exception {
    String token = host.isBlank() ? IdentityClient.ensure() : host;
    // An account lookup gets the short 15 s timeout like a GET; all other POSTs get 120 s.
    boolean lookup = body != null && body.has("action")
        && body.get("action").getAsString().equals("lookup_account");
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("https://lobby.example"
        + path(room) + "manage" + suffix))
        .timeout(Duration.ofSeconds(method.equals("GET") || lookup ? 15 : 120))
        .header("Authorization", "Bearer " + token)
        .header("Accept", "application/json");
    if (method.equals("GET")) builder.GET();
    else builder.header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    return LobbyApi.parseResponse(LobbyApi.HTTP.send(builder.build(),
        HttpResponse.BodyHandlers.ofString()));
  }

  static void publish(LobbyApi.HostedRoom room, MinecraftServer server) throws Exception {
    JsonObject catalog = LegacyCharacters.catalog(server, true);
    // The catalog is built with true as its second argument, and the server's reply is synced back
    // into the running server.
    JsonObject result = LobbyApi.send("POST", path(room.id()) + "catalog", catalog, room.hostToken());
    LegacyCharacters.sync(server, result);
  }

  /**
   * Posts the given action and character uuid to the room's choose endpoint as the guest.
   */
  static void choose(LobbyApi.Room room, String action, String uuid) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("action", action);
    body.addProperty("uuid", uuid);
    guest(room, "POST", "choose", body);
  }
}
