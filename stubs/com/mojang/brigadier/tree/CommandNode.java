// Stand-in for Brigadier's command nodes: a literal word (type null) or an argument, with its
// requirement, its command and its children.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandNode<S> {
	public final String name;
	public final ArgumentType<?> type;
	public final Predicate<S> requirement;
	public final Command<S> command;
	public final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

	public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
		this.name = name;
		this.type = type;
		this.requirement = requirement;
		this.command = command;
	}

	/** The child the source may use that takes this word (an argument's value goes into arguments), or null. */
	public CommandNode<S> match(String word, S source, Map<String, Object> arguments) {
		for (CommandNode<S> child : children.values()) {
			if (!child.requirement.test(source)) continue;
			if (child.type == null) {
				if (child.name.equals(word)) return child;
				continue;
			}
			try {
				arguments.put(child.name, child.type.parse(word));
				return child;
			} catch (CommandSyntaxException notThisOne) {
				// try the next child
			}
		}
		return null;
	}
}
