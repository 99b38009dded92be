// Stand-in for Minecraft's ClientLevel: present while the client plays in a world.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private final String name;

    public ClientLevel(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
