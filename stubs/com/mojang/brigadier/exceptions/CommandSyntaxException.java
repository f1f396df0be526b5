// Stand-in for Brigadier's CommandSyntaxException: input the dispatcher can't run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
