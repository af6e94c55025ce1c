package com.obtalor.core.reward;

import com.obtalor.core.ObtaLorCore;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;

public class RewardManager {

    private final ObtaLorCore plugin;
    // Список запрещенных корневых команд для защиты сервера
    private final List<String> blacklist = Arrays.asList("op", "stop", "ban", "deop", "minecraft:stop");

    public RewardManager(ObtaLorCore plugin) {
        this.plugin = plugin;
    }

    public void executeReward(String playerName, String command) {
        // Every %player% is substituted before the blacklist check, so the check sees the final
        // command.
        String finalCommand = command.replace("%player%", playerName);

        // A listed word as the lowercased command's first word blocks the reward.
        for (String restricted : blacklist) {
            // Пробел в конце, чтобы команда без аргументов тоже совпадала
            if ((finalCommand.toLowerCase() + " ").startsWith(restricted + " ")) {
                plugin.getLogger().warning("Заблокирована опасная команда награды: " + finalCommand);
                return;
            }
        }

        // The check runs on the caller's thread; dispatch runs later on the main server thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
            plugin.getLogger().info("[RewardManager] Выполнена награда для " + playerName + ": " + finalCommand);
        });
    }
}
