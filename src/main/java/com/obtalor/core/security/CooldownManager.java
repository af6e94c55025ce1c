/*
 * Limits actions per player UUID by remembering when each player's last accepted action happened.
 */
package com.obtalor.core.security;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CooldownManager {
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    private final long cooldownTime;

    public CooldownManager(long seconds) {
        this.cooldownTime = TimeUnit.SECONDS.toMillis(seconds);
    }

    public boolean isSpamming(UUID uuid) {
        long now = System.currentTimeMillis();
        if (cooldowns.containsKey(uuid)) {
            long elapsed = now - cooldowns.get(uuid);
            if (elapsed < cooldownTime) {
                return true; // Игрок спамит
            }
        }
        // Only accepted actions refresh the timestamp, so blocked retries do not extend the wait:
        // with 30 s, calls at 0, 10 and 30 s return false, true, false.
        cooldowns.put(uuid, now);
        return false;
    }

    public long getRemainingSeconds(UUID uuid) {
        if (!cooldowns.containsKey(uuid)) return 0;
        long diff = System.currentTimeMillis() - cooldowns.get(uuid);
        // Integer division rounds down: with 29.9 s left it reports 29, and an expired entry
        // reports 0.
        return Math.max(0, (cooldownTime - diff) / 1000);
    }
}
