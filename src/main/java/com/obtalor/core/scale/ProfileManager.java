/*
 * Holds the server scale profile given at construction and reports it. Applying the profile only
 * writes log lines, a general one and one per scale value, and changes no other state; a null
 * profile would fail at name().
 */
package com.obtalor.core.scale;

import com.obtalor.core.ObtaLorCore;

public class ProfileManager {

    private final ObtaLorCore plugin;
    private ScaleDetector.ServerScale currentProfile;

    public ProfileManager(ObtaLorCore plugin, ScaleDetector.ServerScale profile) {
        this.plugin = plugin;
        this.currentProfile = profile;
    }

    public void applyProfile() {
        plugin.getLogger().info("[ProfileManager] Применение профиля: " + currentProfile.name());

        // The three cases cover every ServerScale value.
        switch (currentProfile) {
            case STANDALONE:
                plugin.getLogger().info("- Режим оптимизации: Standalone (Минимум нагрузки)");
                break;
            case MEDIUM:
                plugin.getLogger().info("- Режим оптимизации: Стандартный");
                break;
            case CLUSTER:
                plugin.getLogger().info("- Режим оптимизации: Кластерный (Максимальная защита)");
                break;
        }
    }

    public ScaleDetector.ServerScale getCurrentProfile() {
        return currentProfile;
    }
}
