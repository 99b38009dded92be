// Stand-in for the mclink social service: friends, friend requests, blocks, room invites and favourite rooms.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.LOBBY;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.random;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import mclink.stubs.service.Identities.User;
import mclink.stubs.service.ServiceMain.Fail;

/*
 * Friendship is mutual and made by accepting a request; a block ends the friendship and any request between the two and
 * stops new ones. An invite lets a friend see (and join) a hidden or friends-only room until dismissed or the room
 * closes. Favourites are kept per identity and per world profile, answered with the profile's last known room.
 */
final class Social {
    record Request(String id, String from, String to) {
    }

    record Invite(String id, String roomId, String from, String to) {
    }

    static final Map<String, Set<String>> FRIENDS = new HashMap<>();
    static final Map<String, Set<String>> BLOCKS = new HashMap<>();
    static final Map<String, Request> REQUESTS = new LinkedHashMap<>();
    static final Map<String, Invite> INVITES = new LinkedHashMap<>();
    /** userId → profileId → {favorite, saved}. */
    static final Map<String, Map<String, boolean[]>> FAVORITES = new HashMap<>();

    private Social() {
    }

    static Set<String> friends(String userId) {
        return FRIENDS.computeIfAbsent(userId, key -> new LinkedHashSet<>());
    }

    static Set<String> blocks(String userId) {
        return BLOCKS.computeIfAbsent(userId, key -> new LinkedHashSet<>());
    }

    static boolean invited(String userId, String roomId) {
        return INVITES.values().stream().anyMatch(invite -> invite.to().equals(userId) && invite.roomId().equals(roomId));
    }

    private static JsonObject person(String userId) {
        User user = Identities.USERS.get(userId);
        return obj("userId", userId, "gameName", user == null ? "" : user.gameName);
    }

    private static User target(String key) {
        User user = Identities.find(key.strip());
        if (user == null) throw new Fail(404, "friend_not_found");
        return user;
    }

    private static void unfriend(String one, String two) {
        friends(one).remove(two);
        friends(two).remove(one);
    }

    static void routes() {
        route(LOBBY, "GET", "/v1/friends", call -> {
            User me = Identities.user(call);
            JsonArray friends = new JsonArray(), requests = new JsonArray(), blocked = new JsonArray(),
                    invites = new JsonArray(), sent = new JsonArray();
            for (String id : friends(me.id)) {
                JsonObject row = person(id);
                row.addProperty("roomId", Rooms.presence(id));
                friends.add(row);
            }
            for (Request request : REQUESTS.values()) {
                if (request.to().equals(me.id)) {
                    JsonObject row = person(request.from());
                    row.addProperty("requestId", request.id());
                    requests.add(row);
                } else if (request.from().equals(me.id)) sent.add(request.to());
            }
            for (String id : blocks(me.id)) blocked.add(person(id));
            for (Invite invite : INVITES.values()) {
                if (!invite.to().equals(me.id)) continue;
                Rooms.Room room = Rooms.ROOMS.get(invite.roomId());
                invites.add(obj("inviteId", invite.id(), "roomId", invite.roomId(),
                        "roomName", room == null ? "" : room.name, "fromName", person(invite.from()).get("gameName")));
            }
            return obj("friends", friends, "requests", requests, "blocked", blocked, "invites", invites, "sent", sent);
        });
        route(LOBBY, "POST", "/v1/friends/requests", call -> {
            User me = Identities.user(call);
            User other = target(call.text("user"));
            if (other == me) throw new Fail(400, "friend_self");
            if (blocks(me.id).contains(other.id) || blocks(other.id).contains(me.id)) throw new Fail(403, "friend_blocked");
            if (friends(me.id).contains(other.id)) throw new Fail(409, "already_friends");
            for (Request request : REQUESTS.values()) {
                if (request.from().equals(other.id) && request.to().equals(me.id))
                    throw new Fail(409, "accept_existing_request");
                if (request.from().equals(me.id) && request.to().equals(other.id)) return obj("requestId", request.id());
            }
            Request request = new Request(random(8), me.id, other.id);
            REQUESTS.put(request.id(), request);
            return obj("requestId", request.id());
        });
        route(LOBBY, "POST", "/v1/friends/requests/{id}/accept", call -> {
            User me = Identities.user(call);
            Request request = REQUESTS.get(call.param(0));
            if (request == null || !request.to().equals(me.id)) throw new Fail(404, "request_not_found");
            REQUESTS.remove(request.id());
            friends(me.id).add(request.from());
            friends(request.from()).add(me.id);
            return null;
        });
        route(LOBBY, "DELETE", "/v1/friends/requests/{id}", call -> {
            User me = Identities.user(call);
            Request request = REQUESTS.get(call.param(0));
            if (request == null || !request.to().equals(me.id) && !request.from().equals(me.id))
                throw new Fail(404, "request_not_found");
            REQUESTS.remove(request.id());
            return null;
        });
        route(LOBBY, "DELETE", "/v1/friends/{user}", call -> {
            User me = Identities.user(call);
            if (!friends(me.id).contains(call.param(0))) throw new Fail(404, "friend_not_found");
            unfriend(me.id, call.param(0));
            return null;
        });
        route(LOBBY, "POST", "/v1/friends/{user}/block", call -> {
            User me = Identities.user(call);
            User other = Identities.USERS.get(call.param(0));
            if (other == null || other == me) throw new Fail(404, "friend_not_found");
            blocks(me.id).add(other.id);
            unfriend(me.id, other.id);
            REQUESTS.values().removeIf(request -> request.from().equals(other.id) && request.to().equals(me.id)
                    || request.from().equals(me.id) && request.to().equals(other.id));
            INVITES.values().removeIf(invite -> invite.from().equals(other.id) && invite.to().equals(me.id));
            return null;
        });
        route(LOBBY, "DELETE", "/v1/friends/{user}/block", call -> {
            if (!blocks(Identities.user(call).id).remove(call.param(0))) throw new Fail(404, "friend_not_found");
            return null;
        });
        route(LOBBY, "POST", "/v1/rooms/{id}/invite", call -> {
            User me = Identities.user(call);
            Rooms.Room room = Rooms.ROOMS.get(call.param(0));
            if (room == null) throw new Fail(404, "room_not_found");
            if (!room.ownerId.equals(me.id) && !Rooms.presence(me.id).equals(room.id))
                throw new Fail(403, "room_access_denied");
            User other = target(call.text("user"));
            if (!friends(me.id).contains(other.id)) throw new Fail(404, "friend_not_found");
            if (!invited(other.id, room.id)) {
                Invite invite = new Invite(random(8), room.id, me.id, other.id);
                INVITES.put(invite.id(), invite);
            }
            return null;
        });
        route(LOBBY, "DELETE", "/v1/invites/{id}", call -> {
            Invite invite = INVITES.get(call.param(0));
            if (invite == null || !invite.to().equals(Identities.user(call).id)) throw new Fail(404, "invite_not_found");
            INVITES.remove(invite.id());
            return null;
        });
        route(LOBBY, "PUT", "/v1/favorites/{profile}", call -> {
            User me = Identities.user(call);
            String profile = call.param(0);
            if (!Rooms.PROFILES.containsKey(profile)) throw new Fail(404, "room_not_found");
            Map<String, boolean[]> mine = FAVORITES.computeIfAbsent(me.id, key -> new LinkedHashMap<>());
            if (!call.flag("favorite") && !call.flag("saved")) mine.remove(profile);
            else mine.put(profile, new boolean[]{call.flag("favorite"), call.flag("saved")});
            return null;
        });
        route(LOBBY, "GET", "/v1/favorites", call -> obj("favorites", favorites(Identities.user(call).id)));
    }

    static JsonArray favorites(String userId) {
        JsonArray result = new JsonArray();
        FAVORITES.getOrDefault(userId, Map.of()).forEach((profile, flags) -> {
            JsonObject row = Rooms.PROFILES.get(profile).deepCopy();
            Rooms.Room live = Rooms.ROOMS.get(row.get("roomId").getAsString());
            row.addProperty("roomId", live == null ? "" : live.id);
            row.addProperty("status", live == null ? "offline" : live.status());
            row.addProperty("profileId", profile);
            row.addProperty("favorite", flags[0]);
            row.addProperty("saved", flags[1]);
            result.add(row);
        });
        return result;
    }
}
