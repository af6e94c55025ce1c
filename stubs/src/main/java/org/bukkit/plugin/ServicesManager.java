// Stand-in for the Paper API's ServicesManager: one provider per service type.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
        providers.put(service, provider);
    }

    /**
     * Returns null when nothing is registered for the service.
     */
    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
