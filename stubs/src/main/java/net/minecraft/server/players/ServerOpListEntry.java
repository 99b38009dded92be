// Stand-in for Minecraft's ServerOpListEntry: one ops.json row (level and player-limit bypass).
package net.minecraft.server.players;

import com.google.gson.JsonObject;

import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;

public class ServerOpListEntry extends StoredUserList.Entry {
    private final LevelBasedPermissionSet permissions;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(NameAndId user, LevelBasedPermissionSet permissions, boolean bypassesPlayerLimit) {
        super(user);
        this.permissions = permissions;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    public LevelBasedPermissionSet permissions() {
        return permissions;
    }

    public boolean getBypassesPlayerLimit() {
        return bypassesPlayerLimit;
    }

    @Override
    protected void serialize(JsonObject json) {
        super.serialize(json);
        json.addProperty("level", permissions.level().id());
        json.addProperty("bypassesPlayerLimit", bypassesPlayerLimit);
    }

    static ServerOpListEntry read(JsonObject json) {
        return new ServerOpListEntry(user(json), LevelBasedPermissionSet.forLevel(PermissionLevel.byId(json.get("level").getAsInt())),
                json.has("bypassesPlayerLimit") && json.get("bypassesPlayerLimit").getAsBoolean());
    }
}
