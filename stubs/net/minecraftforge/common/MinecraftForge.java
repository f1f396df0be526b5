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

		/** A listener's event type is erased, so every listener gets the event: the host posts only
		 * RegisterCommandsEvent, the one event the mod listens to. */
		@Override
		public void post(Event event) {
			for (Consumer<Event> listener : listeners) listener.accept(event);
		}
	}
}
