// Stand-in for Minecraft's CommandSourceStack: who runs a command, where its feedback goes, and the result callback.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    @FunctionalInterface
    public interface ResultCallback {
        void onResult(boolean success, int result);
    }

    private final CommandSource source;
    private final MinecraftServer server;
    private final String name;
    private final ResultCallback callback;

    public CommandSourceStack(CommandSource source, MinecraftServer server, String name, ResultCallback callback) {
        this.source = source;
        this.server = server;
        this.name = name;
        this.callback = callback;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, server, name, callback);
    }

    public CommandSourceStack withCallback(ResultCallback callback) {
        return new CommandSourceStack(source, server, name, callback);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return name;
    }

    /**
     * informAdmins is ignored here; in Minecraft, true also relays the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }

    void onCommandComplete(boolean success, int result) {
        callback.onResult(success, result);
    }
}
