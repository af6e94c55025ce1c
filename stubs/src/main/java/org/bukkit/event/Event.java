// Stand-in for the Paper API's Event.
package org.bukkit.event;

public abstract class Event {
    /**
     * The stand-in server calls sync and async events alike on the caller's thread.
     */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
