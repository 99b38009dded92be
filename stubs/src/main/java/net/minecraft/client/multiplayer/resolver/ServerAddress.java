// Stand-in for Minecraft's ServerAddress: host and port parsed from "host[:port]" (default port 25565).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        String value = text.trim();
        int colon = value.lastIndexOf(':');
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            String host = value.substring(1, end);
            return new ServerAddress(host, end + 1 < value.length() ? port(value.substring(end + 2)) : 25565);
        }
        if (colon < 0 || value.indexOf(':') != colon) return new ServerAddress(value, 25565);
        return new ServerAddress(value.substring(0, colon), port(value.substring(colon + 1)));
    }

    private static int port(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException error) {
            // A bad port becomes 25565 here, where Minecraft rejects the whole address as invalid.
            return 25565;
        }
    }
}
