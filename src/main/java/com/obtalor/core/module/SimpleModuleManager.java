/*
 * Finds jar files in a modules folder, reads each jar's module.yml, and loads the named main class
 * through a class loader made for that jar. A class that implements EchoModule is instantiated,
 * given the plugin logger and enabled. Enabled modules are kept by name for getModule and
 * getEnabledModules. Every class loader made is kept in a list, so disableModules can close them
 * after calling onDisable on each module.
 */
package com.obtalor.core.module;

import com.obtalor.api.module.EchoModule;
import com.obtalor.api.module.ModuleProvider;
import com.obtalor.core.ObtaLorCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.configuration.file.YamlConfiguration;

public class SimpleModuleManager implements ModuleProvider {

    private final ObtaLorCore plugin;
    private final File modulesDir;
    private final Map<String, EchoModule> loadedModules = new HashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    public SimpleModuleManager(ObtaLorCore plugin, File modulesDir) {
        this.plugin = plugin;
        this.modulesDir = modulesDir;
    }

    public void loadModules() {
        // If the folder is absent and cannot be created, nothing loads; a newly created folder has
        // no jars and returns at the next check.
        if (!modulesDir.exists() && !modulesDir.mkdirs()) return;

        File[] files = modulesDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null || files.length == 0) return;

        for (File file : files) {
            // Any failure for one jar, from opening it to enabling its module, is logged by the
            // catch below and the loop moves on to the next jar.
            try (JarFile jar = new JarFile(file)) {
                JarEntry entry = jar.getJarEntry("module.yml");
                if (entry == null) continue;

                try (InputStream is = jar.getInputStream(entry)) {
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(is));
                    // main has no default: when it is missing, Class.forName gets null and throws,
                    // and the jar is reported as failed.
                    String mainClass = yaml.getString("main");
                    String name = yaml.getString("name", "Unknown");
                    String version = yaml.getString("version", "1.0");

                    plugin.getLogger().info("Loading EchoModule: " + name + " v" + version);

                    // Используем парентом ClassLoader самого плагина, чтобы видеть EchoAPI
                    URLClassLoader loader = new URLClassLoader(
                            new URL[]{file.toURI().toURL()},
                            this.getClass().getClassLoader()
                    );
                    loaders.add(loader);

                    // Passing true runs the class's static initializers now.
                    Class<?> clazz = Class.forName(mainClass, true, loader);
                    // A main class that is not an EchoModule is skipped without any log line.
                    if (EchoModule.class.isAssignableFrom(clazz)) {
                        EchoModule module = (EchoModule) clazz.getDeclaredConstructor().newInstance();
                        module.setLogger(plugin.getLogger());
                        module.onEnable();
                        // Stored only after onEnable returns; a later jar with the same name
                        // replaces this entry.
                        loadedModules.put(name, module);
                        plugin.getLogger().info("Module " + name + " enabled successfully!");
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load module " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    @Override
    public Optional<EchoModule> getModule(String name) {
        return Optional.ofNullable(loadedModules.get(name));
    }

    @Override
    public Collection<EchoModule> getEnabledModules() {
        // A live view of the map, so it empties when disableModules clears the map.
        return loadedModules.values();
    }

    public void disableModules() {
        // If one onDisable throws, the remaining modules are skipped, the map is not cleared and
        // no class loader is closed.
        loadedModules.values().forEach(EchoModule::onDisable);
        loadedModules.clear();
        // Every jar's class loader is closed here, whether or not its module loaded.
        for (URLClassLoader loader : loaders) try { loader.close(); } catch (IOException ignored) {}
        loaders.clear();
    }
}
