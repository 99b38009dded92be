// Stand-in for Minecraft's UserWhiteListEntry: one whitelist.json row.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

public class UserWhiteListEntry extends StoredUserList.Entry {
    public UserWhiteListEntry(NameAndId user) {
        super(user);
    }

    static UserWhiteListEntry read(JsonObject json) {
        return new UserWhiteListEntry(user(json));
    }
}
