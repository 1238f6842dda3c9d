// Stand-in for Brigadier's CommandDispatcher: the command tree, and running input against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered commands and runs input against them. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /** Adds a command tree; its literal is the command's first word. */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the tree along [input] (words separated by spaces) and runs the command of the node
     * where it ends. Throws for an unknown word, missing or unparsable arguments, or a node whose
     * requirement refuses [source].
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> nodes = roots;
        ArgumentBuilder<S, ?> node = null;
        reader.skipWhitespace();
        while (reader.canRead()) {
            node = next(nodes, reader, source, arguments);
            nodes = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("incomplete command, more expected after '" + input.strip() + "'");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The first of [nodes] that reads the input at the cursor, which it leaves at the next word. */
    private ArgumentBuilder<S, ?> next(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.cursor;
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.cursor = start;
            try {
                if (!node.parse(reader, arguments)) continue;
            } catch (CommandSyntaxException e) {
                failure = e;
                continue;
            }
            int end = reader.cursor;
            reader.skipWhitespace();
            if (reader.canRead() && reader.cursor == end) {
                throw new CommandSyntaxException("expected a space before '" + reader.getRemaining() + "'");
            }
            if (!node.getRequirement().test(source)) {
                throw new CommandSyntaxException("not permitted: '" + reader.string.substring(start, end) + "'");
            }
            return node;
        }
        reader.cursor = start;
        if (failure != null) throw failure;
        throw new CommandSyntaxException("unknown command or argument at '" + reader.getRemaining() + "'");
    }
}
