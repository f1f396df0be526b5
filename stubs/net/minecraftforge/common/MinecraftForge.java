// Stand-in for Forge's MinecraftForge: the game event bus.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
	public static final IEventBus EVENT_BUS = new Bus();

	private static final class Bus implements IEventBus {
		private final List<Consumer<Event>> listeners = new ArrayList<>();

		@Override
		@SuppressWarnings("unchecked")
		public <T extends Event> void addListener(Consumer<T> listener) {
			listeners.add((Consumer<Event>) listener);
		}

		/**
		 * A listener's event type is erased, so each listener is offered the event: a listener of
		 * another type fails the cast in its own entry, whose frame is hidden, leaving this method at
		 * the top of the trace. A cast failing inside a listener's body still propagates.
		 */
		@Override
		public void post(Event event) {
			for (Consumer<Event> listener : listeners) {
				try {
					listener.accept(event);
				} catch (ClassCastException exception) {
					StackTraceElement top = exception.getStackTrace()[0];
					if (!top.getClassName().equals(Bus.class.getName()) || !top.getMethodName().equals("post")) throw exception;
				}
			}
		}
	}
}
