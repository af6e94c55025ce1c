// Stand-in for the Paper API's PluginManager: listener registration and event calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    /**
     * Adds each @EventHandler method to the HandlerList of the event type it takes.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public handlers are found; Paper also finds private ones.
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class)) continue;
            method.setAccessible(true);
            try {
                HandlerList handlers = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                handlers.register(event -> {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                    }
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No handler list for " + method, e);
            }
        }
    }

    public void callEvent(Event event) {
        // A throwing handler stops the rest here; Paper logs it and continues.
        event.getHandlers().getRegisteredListeners().forEach(handler -> handler.accept(event));
    }
}
