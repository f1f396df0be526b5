// Stand-in for Brigadier's ArgumentBuilder: children, a requirement and a command for one node.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
	private Predicate<S> requirement = source -> true;
	private Command<S> command;

	protected abstract T getThis();

	protected abstract CommandNode<S> createNode(Predicate<S> requirement, Command<S> command);

	public T then(ArgumentBuilder<S, ?> child) {
		children.add(child);
		return getThis();
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public CommandNode<S> build() {
		CommandNode<S> node = createNode(requirement, command);
		// Children are built here, and a child with the same name replaces the earlier one;
		// Brigadier builds each child in then and merges same-named children.
		for (ArgumentBuilder<S, ?> child : children) {
			CommandNode<S> built = child.build();
			node.children.put(built.name, built);
		}
		return node;
	}
}
