// Stand-in for Brigadier: holds the registered command trees and runs a typed command through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Whether a registered command starts with this word. */
    public boolean hasRoot(String word) {
        return roots.stream().anyMatch(r -> ((LiteralArgumentBuilder<?>) r).literal.equals(word));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> args = new HashMap<>();
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : level) {
                if (child instanceof LiteralArgumentBuilder<?> lit && lit.literal.equals(word)) next = child;
            }
            for (ArgumentBuilder<S, ?> child : level) {
                // Only the first argument child is tried, and its parse error throws at once;
                // Brigadier tries every sibling argument before failing.
                if (next == null && child instanceof RequiredArgumentBuilder<?, ?> arg) {
                    args.put(arg.name, arg.type.parse(word));
                    next = child;
                }
            }
            if (next == null) throw new CommandSyntaxException("Incorrect argument for command at '" + word + "'");
            node = next;
            level = next.children;
        }
        if (node == null || node.command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.command.run(new CommandContext<>(source, args));
    }
}
