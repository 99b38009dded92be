/*
 * Wraps the lobby server's friends, requests, blocks and invites endpoints as static calls, each
 * sent through LobbyApi with the current identity token. read() fetches the whole friends state
 * into an immutable Snapshot and stores it in latest, tagged with the user it was fetched for.
 * cached(), pendingCount() and requestCount() read that cache and ignore it once the signed-in
 * user differs. tick() starts a background read when nextPoll has passed and none is running. The
 * mutating calls return nothing, so callers see their effect through a later read.
 */
package cn.evnodex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class SocialApi {
    private SocialApi() {
    }

    record Friend(String userId, String gameName, String roomId) {
    }

    record Request(String requestId, String userId, String gameName) {
    }

    record Invite(String inviteId, String roomId, String roomName, String fromName) {
    }

    /**
     * read() fills every list with List.copyOf; the four-argument constructor sets sent to an
     * empty list.
     */
    record Snapshot(List<Friend> friends, List<Request> requests, List<Invite> invites, List<Friend> blocked,
                    List<String> sent) {
        Snapshot(List<Friend> friends, List<Request> requests, List<Invite> invites, List<Friend> blocked) {
            this(friends, requests, invites, blocked, List.of());
        }
    }

    static Snapshot read() throws IOException, InterruptedException {
        // The credential is captured before the request, so the result can be checked against
        // whoever is signed in when it returns.
        IdentityClient.Credential auth = IdentityClient.credential();
        JsonObject data = LobbyApi.send("GET", "/v1/friends", null, auth.token());
        List<Friend> friends = new ArrayList<>();
        List<Request> requests = new ArrayList<>();
        List<Invite> invites = new ArrayList<>();
        List<Friend> blocked = new ArrayList<>();
        // friends, requests, blocked and invites must be present, because a missing array makes
        // its loop throw; only sent is optional.
        for (JsonElement item : data.getAsJsonArray("friends")) {
            var row = item.getAsJsonObject();
            friends.add(new Friend(row.get("userId").getAsString(), row.get("gameName").getAsString(),
                    row.get("roomId").getAsString()));
        }
        for (JsonElement item : data.getAsJsonArray("requests")) {
            var row = item.getAsJsonObject();
            requests.add(new Request(row.get("requestId").getAsString(), row.get("userId").getAsString(),
                    row.get("gameName").getAsString()));
        }
        for (JsonElement item : data.getAsJsonArray("blocked")) {
            var row = item.getAsJsonObject();
            // Blocked users reuse Friend with an empty roomId.
            blocked.add(new Friend(row.get("userId").getAsString(), row.get("gameName").getAsString(), ""));
        }
        for (JsonElement item : data.getAsJsonArray("invites")) {
            var row = item.getAsJsonObject();
            invites.add(new Invite(row.get("inviteId").getAsString(), row.get("roomId").getAsString(),
                    row.get("roomName").getAsString(), row.get("fromName").getAsString()));
        }
        List<String> sent = new ArrayList<>();
        if (data.has("sent"))
            for (JsonElement item : data.getAsJsonArray("sent"))
                sent.add(item.getAsString());
        Snapshot snapshot = new Snapshot(List.copyOf(friends), List.copyOf(requests), List.copyOf(invites),
                List.copyOf(blocked), List.copyOf(sent));
        // If the identity switched during the request, the snapshot is thrown away instead of
        // being cached under the new user.
        if (!auth.userId().equals(IdentityClient.userId()))
            throw new IOException("identity_changed");
        latest = new Cached(auth.userId(), snapshot, System.currentTimeMillis());
        return snapshot;
    }

    static void request(String user) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("user", user.trim());
        LobbyApi.send("POST", "/v1/friends/requests", body, IdentityClient.ensure());
    }

    static void accept(String requestId) throws IOException, InterruptedException {
        LobbyApi.send("POST", "/v1/friends/requests/" + safe(requestId) + "/accept",
                new JsonObject(), IdentityClient.ensure());
    }

    static void reject(String requestId) throws IOException, InterruptedException {
        LobbyApi.send("DELETE", "/v1/friends/requests/" + safe(requestId), null, IdentityClient.ensure());
    }

    static void remove(String userId) throws IOException, InterruptedException {
        LobbyApi.send("DELETE", "/v1/friends/" + safe(userId), null, IdentityClient.ensure());
    }

    static void block(String userId) throws IOException, InterruptedException {
        LobbyApi.send("POST", "/v1/friends/" + safe(userId) + "/block", new JsonObject(),
                IdentityClient.ensure());
    }

    static void unblock(String userId) throws IOException, InterruptedException {
        LobbyApi.send("DELETE", "/v1/friends/" + safe(userId) + "/block", null, IdentityClient.ensure());
    }

    static void invite(String roomId, String user) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("user", user.trim());
        LobbyApi.send("POST", "/v1/rooms/" + safe(roomId) + "/invite", body, IdentityClient.ensure());
    }

    static void dismissInvite(String inviteId) throws IOException, InterruptedException {
        LobbyApi.send("DELETE", "/v1/invites/" + safe(inviteId), null, IdentityClient.ensure());
    }

    /**
     * Encodes an ID as a single path segment, so characters such as '/' or '?' become %2F or %3F
     * and cannot change the route.
     */
    private static String safe(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    record Cached(String userId, Snapshot snapshot, long at) {
    }

    private static volatile Cached latest;
    /**
     * The earliest time, in epoch milliseconds, at which tick may start another read.
     */
    private static volatile long nextPoll;
    /**
     * True while a background read is in flight, so polls never overlap.
     */
    private static final AtomicBoolean POLLING = new AtomicBoolean();

    static Cached cached() {
        Cached c = latest;
        // A cache that belongs to another user is treated as absent.
        return c != null && c.userId().equals(IdentityClient.userId()) ? c : null;
    }

    static int pendingCount() {
        var c = cached();
        // Counts requests plus invites, or 0 when there is no usable cache.
        return c == null ? 0 : c.snapshot().requests().size() + c.snapshot().invites().size();
    }

    static int requestCount() {
        Cached c = cached();
        return c == null ? 0 : c.snapshot().requests().size();
    }

    static void tick() {
        if (IdentityClient.tokenIfPresent() == null || System.currentTimeMillis() < nextPoll) return;
        // Only one caller wins the flag; the finally block clears it even when read fails.
        if (!POLLING.compareAndSet(false, true)) return;
        Screen screen = Minecraft.getInstance().gui.screen();
        // Poll faster while a friends or room screen is open
        nextPoll = System.currentTimeMillis() + (screen instanceof FriendsScreen || screen instanceof InRoomScreen
                ? 10_000 : 60_000);
        // nextPoll is advanced before the read starts, so a slow or failing read is not retried on
        // every tick. Errors are swallowed and the previous cache stays in place.
        Thread.ofVirtual().start(() -> {
            try {
                read();
            } catch (Exception ignored) {
            } finally {
                POLLING.set(false);
            }
        });
    }
}
