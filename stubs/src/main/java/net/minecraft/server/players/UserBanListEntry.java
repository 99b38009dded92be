// Stand-in for Minecraft's UserBanListEntry: one banned-players.json row.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserBanListEntry extends StoredUserList.Entry {
    private final Date created;
    private final String source;
    private final Date expires; // null: forever
    private final String reason;

    public UserBanListEntry(NameAndId user, Date created, String source, Date expires, String reason) {
        super(user);
        this.created = created == null ? new Date() : created;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    public Date getCreated() {
        return created;
    }

    public String getSource() {
        return source;
    }

    public Date getExpires() {
        return expires;
    }

    public String getReason() {
        return reason;
    }

    public boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }

    @Override
    protected void serialize(JsonObject json) {
        super.serialize(json);
        SimpleDateFormat format = format();
        json.addProperty("created", format.format(created));
        json.addProperty("source", source);
        json.addProperty("expires", expires == null ? "forever" : format.format(expires));
        json.addProperty("reason", reason);
    }

    static UserBanListEntry read(JsonObject json) {
        SimpleDateFormat format = format();
        try {
            String expires = json.has("expires") ? json.get("expires").getAsString() : "forever";
            return new UserBanListEntry(user(json), json.has("created") ? format.parse(json.get("created").getAsString()) : null,
                    json.has("source") ? json.get("source").getAsString() : null,
                    expires.equals("forever") ? null : format.parse(expires), json.has("reason") ? json.get("reason").getAsString() : null);
        } catch (ParseException error) {
            // A created or expires date that does not parse throws here, unlike Minecraft, which
            // falls back to the current time for created and to no expiry for expires.
            throw new IllegalArgumentException("Bad ban date in " + json, error);
        }
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    }
}
