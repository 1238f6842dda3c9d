// Stand-in for Brigadier's ArgumentBuilder: a node of the command tree, with its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree; T is the node's own type, so that calls chain. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    /** Adds [child] as a node that may follow this one. */
    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return self();
    }

    /** Lets only sources that pass [requirement] use this node. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    /** Runs [command] when the input ends at this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public List<ArgumentBuilder<S, ?>> getChildren() {
        return children;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** The command, or null if the input may not end here. */
    public Command<S> getCommand() {
        return command;
    }

    /**
     * Reads this node's part of the input, putting an argument's value into [arguments]. Returns
     * false if the input is not for this node; throws if it is but cannot be parsed.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
