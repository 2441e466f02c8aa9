// Stand-in for brigadier's parse results: the context, the input, and the command or error found.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    final Command<S> command;
    final CommandSyntaxException error;

    ParseResults(CommandContext<S> context, StringReader reader, Command<S> command, CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.command = command;
        this.error = error;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }
}
