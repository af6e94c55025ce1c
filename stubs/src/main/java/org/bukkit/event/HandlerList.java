// Stand-in for the Paper API's HandlerList: the handlers of one event type.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final List<Consumer<Event>> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public void register(Consumer<Event> handler) {
        handlers.add(handler);
    }

    public List<Consumer<Event>> getRegisteredListeners() {
        return handlers;
    }

    /**
     * Drops every handler of every event type, as the server does when it stops.
     */
    public static void unregisterAll() {
        ALL_LISTS.forEach(list -> list.handlers.clear());
    }
}
