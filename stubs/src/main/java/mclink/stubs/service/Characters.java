// Stand-in for the mclink character service: a room's old characters, claims, approvals and account bindings.
package mclink.stubs.service;

import static mclink.stubs.service.ServiceMain.LOBBY;
import static mclink.stubs.service.ServiceMain.obj;
import static mclink.stubs.service.ServiceMain.random;
import static mclink.stubs.service.ServiceMain.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mclink.stubs.service.Identities.User;
import mclink.stubs.service.Rooms.Room;
import mclink.stubs.service.ServiceMain.Call;
import mclink.stubs.service.ServiceMain.Fail;

/*
 * The host publishes its world's character catalog (LegacyCharacters.catalog) and gets back the bindings it must apply
 * (LegacyCharacters.sync). A guest without a binding may claim an unbound old character (a request the host approves
 * or rejects) or play as a new character (UUID = mclink ID). The host manages requests, bindings and history; every
 * change bumps the revision, is recorded in the history, and is queued in Book.pending as the character_operation that
 * the relay still has to carry out on the host (disconnect, backup, sync); answering it is the relay's part.
 */
final class Characters {
    static final class Book {
        final String scopeId = random(32);
        JsonObject catalog = new JsonObject();
        int revision = 1;
        final Map<String, String> bindings = new LinkedHashMap<>();
        final Set<String> fresh = new HashSet<>();
        final List<JsonObject> requests = new ArrayList<>(), history = new ArrayList<>(), pending = new ArrayList<>();

        List<JsonObject> characters() {
            List<JsonObject> rows = new ArrayList<>();
            if (catalog.has("characters"))
                for (JsonElement value : catalog.getAsJsonArray("characters")) rows.add(value.getAsJsonObject());
            return rows;
        }

        JsonObject character(String uuid) {
            return characters().stream().filter(row -> row.get("uuid").getAsString().equals(uuid)).findFirst().orElse(null);
        }

        String owner(String uuid) {
            return bindings.entrySet().stream().filter(entry -> entry.getValue().equals(uuid)).map(Map.Entry::getKey)
                    .findFirst().orElse("");
        }

        /** Characters a guest may claim: unbound, not the host's, not another identity's own new character. */
        boolean claimable(String uuid) {
            return owner(uuid).isEmpty() && !uuid.equals(text(catalog, "hostUuid"))
                    && !Identities.USERS.containsKey(uuid);
        }

        String playerName(String userId, String gameName) {
            JsonObject row = bindings.containsKey(userId) ? character(bindings.get(userId)) : null;
            return row == null || text(row, "name").isEmpty() ? gameName : text(row, "name");
        }

        JsonObject pendingRequest(String userId) {
            return requests.stream().filter(r -> text(r, "user_id").equals(userId) && text(r, "state").equals("pending"))
                    .findFirst().orElse(null);
        }

        /** Binds a user to a character (its own UUID means the new character) and records the change. */
        void bind(String action, String userId, String uuid, String source) {
            String previous = bindings.getOrDefault(userId, userId);
            if (uuid.equals(userId)) bindings.remove(userId);
            else bindings.put(userId, uuid);
            fresh.remove(userId);
            history.add(obj("event_id", random(8), "action", action, "user_id", userId, "character_uuid", uuid,
                    "previous_uuid", previous, "backup_id", "", "at", System.currentTimeMillis()));
            queue(obj("action", action, "userId", userId, "uuid", uuid, "previousUuid", previous, "source", source));
            revision++;
        }

        void queue(JsonObject operation) {
            operation.addProperty("type", "character_operation");
            operation.addProperty("operationId", random(16));
            operation.addProperty("worldId", text(catalog, "worldId"));
            operation.addProperty("scopeId", scopeId);
            pending.add(operation);
        }
    }

    static final Map<String, Book> BOOKS = new HashMap<>();

    private Characters() {
    }

    static String text(JsonObject row, String key) {
        return row != null && row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    private static Book book(Room room) {
        Book book = BOOKS.get(room.id);
        if (book == null) throw new Fail(404, "character_not_found");
        return book;
    }

    private static boolean matches(JsonObject row, String query) {
        String q = query.strip().toLowerCase(Locale.ROOT);
        return q.isEmpty() || text(row, "name").toLowerCase(Locale.ROOT).contains(q)
                || q.length() >= 4 && text(row, "uuid").contains(q);
    }

    /** A manage-screen row for a character, with the identity it belongs to. */
    private static JsonObject row(Book book, String uuid, String userId) {
        JsonObject character = book.character(uuid);
        User user = Identities.USERS.get(userId);
        return obj("character_uuid", uuid, "user_id", userId, "account_name", user == null ? "" : user.account,
                "game_name", user == null ? "" : user.gameName, "name_hint", text(character, "name"),
                "size_bytes", character == null ? 0 : character.get("bytes").getAsLong(),
                "modified_at", character == null ? 0 : character.get("modified").getAsLong(),
                "source", text(character, "source"), "summary", text(character, "summary"));
    }

    private static JsonArray bindings(Map<String, String> bindings) {
        JsonArray result = new JsonArray();
        bindings.forEach((user, uuid) -> result.add(obj("user_id", user, "character_uuid", uuid)));
        return result;
    }

    /** The bindings the world's own record holds that differ from the service's. */
    private static Map<String, String> saved(Book book) {
        Map<String, String> result = new LinkedHashMap<>();
        JsonObject record = book.catalog.has("savedBindings") ? book.catalog.getAsJsonObject("savedBindings") : null;
        if (record != null && record.has("bindings"))
            for (JsonElement value : record.getAsJsonArray("bindings")) {
                JsonObject row = value.getAsJsonObject();
                if (!text(row, "character_uuid").equals(book.bindings.get(text(row, "user_id"))))
                    result.put(text(row, "user_id"), text(row, "character_uuid"));
            }
        return result;
    }

    private static void manager(Call call, Room room) {
        if (!Rooms.host(call, room) && !Identities.user(call).id.equals(room.ownerId))
            throw new Fail(403, "room_management_denied");
    }

    static void routes() {
        String base = "/v1/rooms/{id}/characters/";
        route(LOBBY, "POST", base + "catalog", call -> {
            Room room = Rooms.room(call);
            Rooms.requireHost(call, room);
            Book book = BOOKS.computeIfAbsent(room.id, key -> new Book());
            book.catalog = call.json();
            if (!text(book.catalog, "worldId").matches("[0-9a-f-]{36}") || !book.catalog.has("characters"))
                throw new Fail(400, "character_world_invalid");
            book.revision++;
            return obj("worldId", text(book.catalog, "worldId"), "scopeId", book.scopeId,
                    "bindings", bindings(book.bindings));
        });
        route(LOBBY, "GET", base + "me", call -> {
            Room room = Rooms.room(call);
            Rooms.Access access = Rooms.viewer(call, room);
            if (access == null) throw new Fail(403, "room_access_denied");
            Book book = book(room);
            String user = access.userId(), hint = call.query("launcherUuid");
            List<JsonObject> found = book.characters().stream()
                    .filter(row -> book.claimable(text(row, "uuid")) && matches(row, call.query("query")))
                    .sorted(Comparator.comparing(row -> !text(row, "uuid").equals(hint))).toList();
            int page = Math.max(0, call.query("page").isEmpty() ? 0 : Integer.parseInt(call.query("page")));
            JsonArray candidates = new JsonArray();
            found.stream().skip(page * 64L).limit(64)
                    .forEach(row -> candidates.add(obj("uuid", text(row, "uuid"), "name", text(row, "name"))));
            JsonObject request = book.requests.stream().filter(r -> text(r, "user_id").equals(user))
                    .reduce((first, second) -> second).orElse(null);
            boolean anyClaimable = book.characters().stream().anyMatch(row -> book.claimable(text(row, "uuid")));
            String state = book.bindings.containsKey(user) ? "bound" : book.pendingRequest(user) != null ? "pending"
                    : book.fresh.contains(user) || !anyClaimable ? "new" : "choose";
            return obj("state", state, "uuid", book.bindings.getOrDefault(user, user), "query", call.query("query"),
                    "page", page, "pageSize", 64, "total", found.size(), "candidates", candidates,
                    "request", request == null ? JsonNull.INSTANCE : request,
                    "playerName", book.playerName(user, access.gameName()));
        });
        route(LOBBY, "POST", base + "choose", call -> {
            Room room = Rooms.room(call);
            Rooms.Access access = Rooms.viewer(call, room);
            if (access == null) throw new Fail(403, "room_access_denied");
            Book book = book(room);
            String user = access.userId(), action = call.text("action");
            JsonObject pending = book.pendingRequest(user);
            if (!List.of("request", "new", "cancel").contains(action)) throw new Fail(400, "invalid_character_action");
            if (action.equals("request") && (book.character(call.text("uuid")) == null
                    || !book.claimable(call.text("uuid")))) throw new Fail(409, "character_already_bound");
            if (pending != null) pending.addProperty("state", "cancelled");
            if (action.equals("request")) book.requests.add(obj("request_id", random(8), "user_id", user,
                    "character_uuid", call.text("uuid"), "state", "pending", "created_at", System.currentTimeMillis()));
            if (action.equals("new")) book.fresh.add(user);
            // The relay tells the host about a new request (character_request_notice).
            book.revision++;
            return null;
        });
        route(LOBBY, "GET", base + "manage", call -> {
            Room room = Rooms.room(call);
            manager(call, room);
            Book book = book(room);
            JsonArray requests = new JsonArray(), bound = new JsonArray(), history = new JsonArray(),
                    characters = new JsonArray(), saved = new JsonArray();
            for (JsonObject request : book.requests) {
                JsonObject row = row(book, text(request, "character_uuid"), text(request, "user_id"));
                row.add("request_id", request.get("request_id"));
                row.add("state", request.get("state"));
                requests.add(row);
            }
            book.bindings.forEach((user, uuid) -> {
                JsonObject row = row(book, uuid, user);
                row.addProperty("kind", "player");
                bound.add(row);
            });
            for (JsonObject event : book.history) {
                JsonObject row = row(book, text(event, "character_uuid"), text(event, "user_id"));
                for (String key : List.of("event_id", "action", "previous_uuid", "backup_id", "at")) row.add(key, event.get(key));
                history.add(row);
            }
            List<JsonObject> found = book.characters().stream().filter(row -> matches(row, call.query("query"))).toList();
            int page = Math.max(0, call.query("page").isEmpty() ? 0 : Integer.parseInt(call.query("page")));
            found.stream().skip(page * 32L).limit(32).forEach(row ->
                    characters.add(row(book, text(row, "uuid"), book.owner(text(row, "uuid")))));
            saved(book).forEach((user, uuid) -> saved.add(obj("user_id", user, "character_uuid", uuid)));
            return obj("revision", book.revision, "page", page, "total", found.size(), "requests", requests,
                    "bindings", bound, "history", history, "characters", characters, "savedBindings", saved,
                    "scan", book.catalog.has("scan") ? book.catalog.get("scan") : new JsonObject());
        });
        route(LOBBY, "POST", base + "manage", call -> {
            Room room = Rooms.room(call);
            manager(call, room);
            Book book = book(room);
            String action = call.text("action");
            if (action.equals("lookup_account")) {
                User user = Identities.find(call.text("account"));
                if (user == null) throw new Fail(404, "account_not_found");
                return obj("account", obj("user_id", user.id, "account_name", user.account, "game_name", user.gameName),
                        "binding", book.bindings.containsKey(user.id)
                                ? obj("character_uuid", book.bindings.get(user.id)) : JsonNull.INSTANCE);
            }
            if (call.number("revision", -1) != book.revision) throw new Fail(409, "character_revision_changed");
            switch (action) {
                case "assign", "approve" -> {
                    JsonObject request = action.equals("assign") ? null : book.requests.stream()
                            .filter(r -> text(r, "request_id").equals(call.text("requestId"))
                                    && text(r, "state").equals("pending"))
                            .findFirst().orElseThrow(() -> new Fail(404, "character_not_found"));
                    String user = request == null ? call.text("userId") : text(request, "user_id");
                    String uuid = request == null ? call.text("uuid") : text(request, "character_uuid");
                    if (!Identities.USERS.containsKey(user)) throw new Fail(404, "account_not_found");
                    if (book.character(uuid) == null) throw new Fail(404, "character_not_found");
                    if (!book.claimable(uuid)) throw new Fail(409, "character_already_bound");
                    if (request != null) request.addProperty("state", "approved");
                    book.bind(action, user, uuid, call.text("source", ""));
                }
                case "reject" -> {
                    JsonObject request = book.requests.stream()
                            .filter(r -> text(r, "request_id").equals(call.text("requestId"))).findFirst()
                            .orElseThrow(() -> new Fail(404, "character_not_found"));
                    request.addProperty("state", "rejected");
                    book.revision++;
                }
                case "reset" -> book.bind(action, call.text("userId"), call.text("userId"), "");
                case "restore", "restore_data" -> {
                    JsonObject event = book.history.stream()
                            .filter(e -> text(e, "event_id").equals(call.text("eventId"))).findFirst()
                            .orElseThrow(() -> new Fail(404, "character_not_found"));
                    String user = text(event, "user_id"), previous = text(event, "previous_uuid");
                    if (action.equals("restore_data")) {
                        book.queue(obj("action", action, "userId", user, "uuid", text(event, "character_uuid"),
                                "restoreBackupId", text(event, "backup_id")));
                    } else if (!previous.equals(user) && !book.owner(previous).isEmpty()) {
                        throw new Fail(409, "character_already_bound");
                    } else book.bind(action, user, previous, "");
                }
                case "restore_bindings" -> saved(book).forEach((user, uuid) -> book.bind(action, user, uuid, ""));
                case "rescan" -> book.queue(obj("action", action));
                default -> throw new Fail(400, "invalid_character_action");
            }
            return obj("revision", book.revision);
        });
    }
}
