/*
 * Keeps values in an in-memory Caffeine cache and appends a text line to a log file for each put,
 * successful compare-and-set and invalidation. The namespaced interface methods join namespace and
 * key into one string and pass it to the string-key methods. Those methods change the cache and
 * then schedule the log append on the server's async scheduler. The log is only written here,
 * never read back, and each line is appended by its own async task.
 */
package com.obtalor.core.cache;

import com.obtalor.api.service.CacheService;
import com.obtalor.core.ObtaLorCore;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class SimpleCacheService implements CacheService {
    private final ObtaLorCore plugin;
    private final Cache<String, Object> cache;
    /**
     * Lives in the plugin's data folder; each log task reopens it in append mode, creating it when
     * missing.
     */
    private final File walFile;

    public SimpleCacheService(ObtaLorCore plugin) {
        this.plugin = plugin;
        // TTL 10 минут, размер до 10000 записей
        this.cache = Caffeine.newBuilder()
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .maximumSize(10000)
                .build();
        // Файл лога операций
        this.walFile = new File(plugin.getDataFolder(), "wal.log");
    }

    /**
     * A null key is ignored and nothing is logged; a key with no entry still gets a log line.
     */
    public void invalidate(String key) {
        if (key != null) {
            cache.invalidate(key);
            // Логируем инвалидацию
            writeToWAL("INVALIDATE", key, "CLEARED_BY_SYNC");
        }
    }

    // Сохранение значения с логированием операции
    public void put(String key, Object value, String operationType) {
        // 1. Асинхронно пишем в лог (чтобы не тормозить сервер)
        writeToWAL(operationType, key, value.toString());

        // 2. Пишем в кеш
        cache.put(key, value);
    }

    public Object get(String key) {
        return cache.getIfPresent(key);
    }

    @Override
    public <K, V> void put(String namespace, K key, V value) {
        put(cacheKey(namespace, key), value, "PUT");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Optional<V> get(String namespace, K key) {
        return Optional.ofNullable((V) get(cacheKey(namespace, key)));
    }

    @Override
    public <K, V> boolean compareAndSet(String namespace, K key, V expect, V update) {
        String cacheKey = cacheKey(namespace, key);
        // Succeeds only when the key is present and its current value equals expect; an absent or
        // expired key gives false and nothing is logged.
        boolean swapped = cache.asMap().replace(cacheKey, expect, update);
        if (swapped) writeToWAL("CAS", cacheKey, update.toString());
        return swapped;
    }

    @Override
    public void invalidate(String namespace, Object key) {
        invalidate(cacheKey(namespace, key));
    }

    // Namespace and key together make one cache key.
    private static String cacheKey(String namespace, Object key) {
        // For example namespace "players" and key 42 give "players:42"; the key's toString
        // supplies the second part.
        return namespace + ":" + key;
    }

    private void writeToWAL(String operation, String key, String data) {
        // Пишем в файл асинхронно, чтобы не фризить основной поток
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (PrintWriter out = new PrintWriter(new FileWriter(walFile, true))) {
                // The time stamp is taken when the task runs, not when the cache was changed.
                String logEntry = String.format("[%s] OP: %s | KEY: %s | DATA: %s",
                        Instant.now().toString(), operation, key, data);
                out.println(logEntry);
            } catch (IOException e) {
                // Ошибки записи лога игнорируются
            }
        });
    }
}
