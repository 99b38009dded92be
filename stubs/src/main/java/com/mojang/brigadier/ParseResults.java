// Stand-in for brigadier's ParseResults: a parsed command line, or the reason it did not parse.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

/**
 * Unlike brigadier's ParseResults, which offers getContext, getReader and getExceptions, this
 * keeps one error and the source directly.
 */
public final class ParseResults<S> {
    final S source;
    final CommandDispatcher.Command<S> command; // null when parsing failed
    final List<String> arguments;
    private final CommandSyntaxException error;

    ParseResults(S source, CommandDispatcher.Command<S> command, List<String> arguments, CommandSyntaxException error) {
        this.source = source;
        this.command = command;
        this.arguments = arguments;
        this.error = error;
    }

    public S getSource() {
        return source;
    }

    // The parse error, or null.
    public CommandSyntaxException getError() {
        return error;
    }
}
