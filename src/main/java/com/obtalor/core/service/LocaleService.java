/*
 * Copies the bundled locale YAML files to the plugin's data folder and loads them into memory when
 * the service is constructed. The `t` method then turns a message key into a MiniMessage component
 * in the requested language. If the language or key is missing, it falls back to the default
 * language's text and then to the key itself.
 */
package com.obtalor.core.service;

import com.obtalor.core.ObtaLorCore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;

public class LocaleService {
    private final ObtaLorCore plugin;
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    private String defaultLang = "ru_RU";

    public LocaleService(ObtaLorCore plugin) {
        this.plugin = plugin;
        loadLanguages();
    }

    private void loadLanguages() {
        String[] codes = {"ru_RU", "en_US", "zh_CN"};
        for (String code : codes) {
            String path = "locales/" + code + ".yml";
            File file = new File(plugin.getDataFolder(), path);

            // Если файла нет на диске
            if (!file.exists()) {
                // Если такой файл есть внутри JAR (запрос к Classloader)
                if (plugin.getResource(path) != null) {
                    // Passing false keeps any copy already on disk. The exists check below then
                    // loads the file just written.
                    plugin.saveResource(path, false);
                } else {
                    plugin.getLogger().warning("Файл локализации " + path + " не найден в JAR. Будут использованы системные строки.");
                }
            }

            // Пытаемся загрузить в память, только если файл физически появился на диске
            if (file.exists()) {
                languages.put(code, YamlConfiguration.loadConfiguration(file));
            }
        }
    }

    public Component t(String key, String lang, TagResolver... tags) {
        YamlConfiguration config = languages.getOrDefault(lang, languages.get(defaultLang));
        // A missing key is looked up in the requested language, then in the default language, then
        // shown as is, so an unknown key "menu.title" renders as the text menu.title.
        String message = config.getString(key, languages.get(defaultLang).getString(key, key));
        return MiniMessage.miniMessage().deserialize(message, tags);
    }
}
