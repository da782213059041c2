// Stand-in for Brigadier's LiteralArgumentBuilder; here the built node itself.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        // A second child with the same name replaces the first here, where Brigadier merges the
        // new node's command and children into the existing one.
        children.put(child.literal, child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    /** Runs the command that {@code words} name from index {@code next} on, below this node. */
    public int execute(S source, String[] words, int next) throws CommandSyntaxException {
        if (next == words.length && command != null) {
            return command.run(new CommandContext<>(source));
        }
        LiteralArgumentBuilder<S> child = next < words.length ? children.get(words[next]) : null;
        if (child == null || !child.requirement.test(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + String.join(" ", words));
        }
        return child.execute(source, words, next + 1);
    }
}
