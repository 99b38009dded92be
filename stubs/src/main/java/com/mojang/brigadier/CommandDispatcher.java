// Stand-in for brigadier's CommandDispatcher: commands registered by a usage line such as "kick <targets> [reason...]".
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommandDispatcher<S> {
    @FunctionalInterface
    public interface Command<S> {
        int run(S source, List<String> arguments) throws CommandSyntaxException;
    }

    private record Node<S>(int required, int optional, boolean greedy, Command<S> command) {}

    private final Map<String, Node<S>> commands = new TreeMap<>();

    // <name> is a required word, [name] an optional one; a last "..." argument takes the rest of the line.
    public void register(String usage, Command<S> command) {
        // Brigadier's own register takes a LiteralArgumentBuilder tree with typed argument nodes.
        // This stub reads only a usage line, keeps counts of required and optional words, and
        // hands every argument to the command as a plain string.
        String[] words = usage.split(" ");
        int required = (int) Arrays.stream(words).skip(1).filter(w -> w.startsWith("<")).count();
        commands.put(words[0], new Node<>(required, words.length - 1 - required, usage.endsWith("...>") || usage.endsWith("...]"), command));
    }

    public ParseResults<S> parse(String input, S source) {
        String[] words = input.strip().split(" +", -1);
        Node<S> node = commands.get(words[0]);
        if (node == null || words[0].isEmpty())
            return failed(source, "Unknown or incomplete command, see below for error: " + input + "<--[HERE]");
        List<String> arguments = new ArrayList<>(Arrays.asList(words).subList(1, words.length));
        int max = node.required + node.optional;
        if (node.greedy && arguments.size() > max && max > 0) {
            List<String> rest = arguments.subList(max - 1, arguments.size());
            String joined = String.join(" ", rest);
            rest.clear();
            arguments.add(joined);
        }
        if (arguments.size() < node.required)
            return failed(source, "Unknown or incomplete command, see below for error: " + input + "<--[HERE]");
        if (arguments.size() > max)
            return failed(source, "Incorrect argument for command: " + input + "<--[HERE]");
        return new ParseResults<>(source, node.command, List.copyOf(arguments), null);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        return parse.command.run(parse.source, parse.arguments);
    }

    private ParseResults<S> failed(S source, String message) {
        return new ParseResults<>(source, null, List.of(), new CommandSyntaxException(message));
    }
}
