// Stand-in for brigadier's dispatcher: matches space-separated input against the registered tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public ParseResults<S> parse(String command, S source) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        CommandSyntaxException error = null;
        // Splitting on single spaces gives each argument only its own token, so none can span a
        // space, unlike brigadier, which reads arguments from a shared cursor.
        for (String token : command.split(" ", -1)) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException failure = null;
            int failures = 0;
            if (!token.isEmpty()) {
                // A literal naming the token wins over arguments, as in brigadier.
                for (ArgumentBuilder<S, ?> child : children) {
                    if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(token)
                            && child.getRequirement().test(source)) {
                        next = child;
                        break;
                    }
                }
                for (int i = 0; next == null && i < children.size(); i++) {
                    ArgumentBuilder<S, ?> child = children.get(i);
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                        try {
                            arguments.put(argument.getName(), argument.getType().parse(new StringReader(token)));
                            next = child;
                        } catch (CommandSyntaxException e) {
                            failure = e;
                            failures++;
                        }
                    }
                }
            }
            if (next == null) {
                error = failures == 1 ? failure
                        : new CommandSyntaxException(node == null ? UNKNOWN : () -> "Incorrect argument for command");
                break;
            }
            node = next;
            children = next.getArguments();
        }
        Command<S> found = error == null ? node.getCommand() : null;
        if (error == null && found == null) {
            error = new CommandSyntaxException(UNKNOWN);
        }
        return new ParseResults<>(new CommandContext<>(source, arguments), new StringReader(command), found, error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) {
            throw parse.error;
        }
        return parse.command.run(parse.getContext());
    }

    private static final Message UNKNOWN = () -> "Unknown or incomplete command";
}
