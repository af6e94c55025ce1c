package com.obtalor.core.command;

import com.obtalor.api.event.PlayerRatingChangeEvent;
import com.obtalor.core.ObtaLorCore;
import com.obtalor.core.event.EventStore;
import com.obtalor.core.event.RatingGivenEvent;
import com.obtalor.core.security.CooldownManager;
import com.obtalor.core.service.SimplePlayerService;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /rp. "top [category]" lists up to 10 entries. Otherwise a player rates a target from 1
 * to 5 in a category, which defaults to GENERAL.
 */
public class RPCommandExecutor implements CommandExecutor {

    private final ObtaLorCore plugin;
    private final EventStore eventStore;
    private final SimplePlayerService playerService;
    private final CooldownManager cooldowns = new CooldownManager(60L);

    public RPCommandExecutor(ObtaLorCore plugin, EventStore eventStore, SimplePlayerService playerService) {
        this.plugin = plugin;
        this.eventStore = eventStore;
        this.playerService = playerService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 1. Режим ТОП (любой игрок или консоль может смотреть)
        if (args.length > 0 && args[0].equalsIgnoreCase("top")) {
            // Category is upper-cased here and where a rating is given, so "pvp" and "PVP" read and
            // write the same ratings.
            String category = (args.length >= 2) ? args[1].toUpperCase() : "GENERAL";
            Map<String, Double> top = plugin.getDatabaseService().getTopPlayers(category, 10);

            sender.sendMessage("§8=== §6🏆 Hall of Fame: §e" + category + " §8===");
            if (top.isEmpty()) {
                sender.sendMessage("§7No ratings yet.");
                return true;
            }

            int place = 1;
            for (Map.Entry<String, Double> entry : top.entrySet()) {
                // Stored ids are the typed name plus "_UUID_MOCK" (see targetUuid below), so
                // stripping the suffix shows the typed name.
                String name = entry.getKey().replace("_UUID_MOCK", ""); // Убираем мок-суффикс для красоты
                sender.sendMessage("§e" + place + ". §f" + name + " §8- §b" + String.format("%.2f", entry.getValue()));
                place++;
            }
            return true;
        }

        // 2. Режим РЕЙТИНГА (только игроки)
        if (!(sender instanceof Player)) return true;

        // Console senders return true above with no message. Below, fewer than three arguments
        // returns false, and the server then prints the command usage.
        Player giver = (Player) sender;

        // Формат: /rp <действие> <цель> <оценка> [категория]
        if (args.length < 3) return false;

        // Cooldown is checked before the rating is parsed, so a request with a bad value still
        // goes through this check.
        if (cooldowns.isSpamming(giver.getUniqueId())) {
            giver.sendMessage("§cWait " + cooldowns.getRemainingSeconds(giver.getUniqueId()) + "s.");
            return true;
        }

        String targetName = args[1];
        int val;
        try {
            val = Integer.parseInt(args[2]);
            // Non-numbers and values outside 1..5 reach the same catch and get the same reply.
            if (val < 1 || val > 5) throw new Exception();
        } catch (Exception e) {
            giver.sendMessage("§cRating 1-5 only.");
            return true;
        }

        String category = (args.length >= 4) ? args[3].toUpperCase() : "GENERAL";
        // The name is not looked up and is case-sensitive, so "Steve" and "steve" get separate
        // ids.
        String targetUuid = targetName + "_UUID_MOCK";

        // Every event is saved with version 1.
        RatingGivenEvent event = new RatingGivenEvent(targetUuid, giver.getUniqueId().toString(), val, category, 1);

        eventStore.saveEvent(event).thenRun(() -> {
            // Runs after the save future completes, 2 ticks later, on the main thread. A failed
            // insert skips this and is logged below.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                playerService.calculateRating(targetUuid, "SIMPLE_AVERAGE", category)
                        .thenAccept(newRating -> {
                            giver.sendMessage("§a[ObtaLor] Rated §e" + category);
                            // The old rating is always passed as 0.0.
                            PlayerRatingChangeEvent apiEvent = new PlayerRatingChangeEvent(targetUuid, category, 0.0, newRating, 1);
                            Bukkit.getPluginManager().callEvent(apiEvent);
                        }).exceptionally(ex -> {
                            plugin.getLogger().severe("Скрытая ошибка при расчете рейтинга!");
                            ex.printStackTrace();
                            return null;
                        });
            }, 2L);
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Скрытая ошибка при сохранении события!");
            ex.printStackTrace();
            return null;
        });

        return true;
    }
}
