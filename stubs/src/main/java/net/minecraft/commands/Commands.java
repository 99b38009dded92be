// Stand-in for Minecraft's Commands: a few vanilla commands (list, say, op, deop, kick, gamemode) on the stand-in dispatcher.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.stream.Collectors;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register("list", (source, args) -> {
            PlayerList players = source.getServer().getPlayerList();
            String names = players.getPlayers().stream().map(p -> p.getGameProfile().name()).collect(Collectors.joining(", "));
            source.sendSuccess(() -> Component.literal("There are " + players.getPlayerCount() + " of a max of "
                    + players.getMaxPlayers() + " players online: " + names), false);
            return players.getPlayerCount();
        });
        dispatcher.register("say <message...>", (source, args) -> {
            // Sent as a system message here, whereas vanilla /say broadcasts a chat message of the
            // say-command chat type.
            source.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal("[" + source.getTextName() + "] " + args.getFirst()), false);
            return 1;
        });
        dispatcher.register("op <targets>", (source, args) -> {
            PlayerList players = source.getServer().getPlayerList();
            NameAndId profile = profile(source, args.getFirst());
            if (players.getOps().get(profile) != null) throw new CommandSyntaxException("Nothing changed. The player already is an operator");
            players.op(profile);
            source.sendSuccess(() -> Component.literal("Made " + profile.name() + " a server operator"), true);
            return 1;
        });
        dispatcher.register("deop <targets>", (source, args) -> {
            PlayerList players = source.getServer().getPlayerList();
            NameAndId profile = profile(source, args.getFirst());
            if (players.getOps().get(profile) == null) throw new CommandSyntaxException("Nothing changed. The player is not an operator");
            players.deop(profile);
            source.sendSuccess(() -> Component.literal("Made " + profile.name() + " no longer a server operator"), true);
            return 1;
        });
        dispatcher.register("kick <targets> [reason...]", (source, args) -> {
            // Only one exact player name is accepted here, where vanilla takes entity selectors
            // and kicks every matched player.
            ServerPlayer player = online(source, args.getFirst());
            // With no reason given, a fixed literal is used here rather than Minecraft's
            // translated kick message.
            Component reason = Component.literal(args.size() > 1 ? args.get(1) : "被管理员踢出游戏");
            player.connection.disconnect(reason);
            source.sendSuccess(() -> Component.literal("Kicked " + player.getGameProfile().name() + ": " + reason.getString()), true);
            return 1;
        });
        dispatcher.register("gamemode <gamemode> [target]", (source, args) -> {
            GameType mode = GameType.byName(args.getFirst(), null);
            if (mode == null) throw new CommandSyntaxException("Unknown game mode: " + args.getFirst());
            // A target is required here, whereas vanilla defaults to the player running the
            // command.
            if (args.size() < 2) throw new CommandSyntaxException("A player is required to run this command here");
            ServerPlayer player = online(source, args.get(1));
            if (!player.setGameMode(mode)) return 0;
            String modeName = Character.toUpperCase(mode.getName().charAt(0)) + mode.getName().substring(1) + " Mode";
            source.sendSuccess(() -> Component.literal("Set " + player.getGameProfile().name() + "'s game mode to " + modeName), true);
            return 1;
        });
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    // Runs a parsed command; parse and run errors go to the source as failures.
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getSource();
        try {
            validateParseResults(parse);
            source.onCommandComplete(true, dispatcher.execute(parse));
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getMessage()));
            source.onCommandComplete(false, 0);
        } catch (RuntimeException error) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + error));
            source.onCommandComplete(false, 0);
        }
    }

    public static <S> void validateParseResults(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
    }

    private static ServerPlayer online(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }

    // An online player, or the offline-mode profile of that name (no profile service to ask in online mode).
    private static NameAndId profile(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player != null) return new NameAndId(player.getGameProfile());
        if (source.getServer().usesAuthentication() || !name.matches("[A-Za-z0-9_]{1,16}"))
            throw new CommandSyntaxException("That player does not exist");
        return new NameAndId(UUIDUtil.createOfflineProfile(name));
    }
}
