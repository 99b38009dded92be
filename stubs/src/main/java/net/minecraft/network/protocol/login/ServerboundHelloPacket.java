// Stand-in for Minecraft's ServerboundHelloPacket: the client's first login message (its name and UUID).
package net.minecraft.network.protocol.login;

import java.util.UUID;

public record ServerboundHelloPacket(String name, UUID profileId) {
}
