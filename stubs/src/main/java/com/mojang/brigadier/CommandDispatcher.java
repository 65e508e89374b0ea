// Stand-in for Brigadier's CommandDispatcher: parses a command line word by word through the
// registered tree (a literal before an argument; nodes the source may not use are absent), runs
// the command it ends on, and completes the word being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = parse(input.strip(), context);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** The completions for the last word of {@code input}, which may still be empty. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes a raw line and returns plain strings, whereas Brigadier takes ParseResults and
        // returns a future of Suggestions.
        int space = input.lastIndexOf(' ');
        String typed = input.substring(space + 1);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = space < 0 ? null : parse(input.substring(0, space).strip(), context);
        List<String> result = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node == null ? roots : node.getArguments()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().startsWith(typed)) {
                result.add(literal.getLiteral());
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                @SuppressWarnings("unchecked")
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                result.addAll(provider.getSuggestions(context, new SuggestionsBuilder(typed)).join().list());
            }
        }
        return result;
    }

    /** Walks the words of {@code input} down the tree, filling the context; the node reached, or null for no input. */
    private ArgumentBuilder<S, ?> parse(String input, CommandContext<S> context) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        String rest = input;
        while (!rest.isEmpty()) {
            ArgumentBuilder<S, ?> next = null;
            String taken = null;
            for (ArgumentBuilder<S, ?> child : node == null ? roots : node.getArguments()) {
                if (!child.getRequirement().test(context.getSource())) {
                    continue;
                }
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    String word = literal.getLiteral();
                    if (rest.equals(word) || rest.startsWith(word + " ")) {
                        next = child;
                        taken = word;
                        break;
                    }
                } else if (next == null) {
                    next = child;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command at '" + rest + "'");
            }
            if (next instanceof RequiredArgumentBuilder<?, ?> argument) {
                taken = argument.getType().read(rest);
                context.putArgument(argument.getName(), taken);
            }
            rest = rest.substring(taken.length()).stripLeading();
            node = next;
        }
        return node;
    }
}
