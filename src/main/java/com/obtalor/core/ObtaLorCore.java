/*
 * Bukkit plugin main class that builds the core services in a fixed order and exposes them through
 * EchoRPAPI. onEnable builds the database-backed stores first, then the calculator registry,
 * cache, player service and rewards, the rp command, the session listener and the API
 * registration, and loads modules last. onDisable shuts modules down before it closes the
 * database.
 */
package com.obtalor.core;

import com.obtalor.api.EchoRPAPI;
import com.obtalor.api.module.ModuleProvider;
import com.obtalor.api.service.CacheService;
import com.obtalor.api.service.RatingService;
import com.obtalor.core.cache.SimpleCacheService;
import com.obtalor.core.command.RPCommandExecutor;
import com.obtalor.core.database.SimpleDatabaseService;
import com.obtalor.core.event.EventStore;
import com.obtalor.core.event.PlayerSessionListener;
import com.obtalor.core.module.SimpleModuleManager;
import com.obtalor.core.rating.RatingCalculatorRegistry;
import com.obtalor.core.rating.SimpleAverageCalculator;
import com.obtalor.core.reward.RewardManager;
import com.obtalor.core.scale.ProfileManager;
import com.obtalor.core.scale.ScaleDetector;
import com.obtalor.core.security.graph.GraphAnalyzer;
import com.obtalor.core.service.LocaleService;
import com.obtalor.core.service.SimplePlayerService;

import java.io.File;

import lombok.Getter;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class ObtaLorCore extends JavaPlugin implements EchoRPAPI {
    /**
     * This Lombok getter also implements EchoRPAPI.getDatabaseService, because a
     * SimpleDatabaseService return type is accepted as a covariant override.
     */
    @Getter private SimpleDatabaseService databaseService;
    @Getter private SimpleModuleManager moduleManager;
    @Getter private EventStore eventStore;
    private RatingCalculatorRegistry calculatorRegistry;
    @Getter private SimplePlayerService playerService;
    private SimpleCacheService cacheService;
    @Getter private RewardManager rewardManager;
    private GraphAnalyzer graphAnalyzer;
    @Getter private LocaleService localeService;

    @Override
    public void onEnable() {
        // 0. Инициализация локализации (нужно до всех сообщений)
        this.localeService = new LocaleService(this);

        // 0.5 Определение масштаба и применение профиля
        ScaleDetector scaleDetector = new ScaleDetector();
        // The profile is applied before any service is constructed, so whatever it changes is
        // already in place when the services are built.
        ProfileManager profileManager = new ProfileManager(this, scaleDetector.detect());
        profileManager.applyProfile();

        // 1. Тяжелые сервисы
        this.databaseService = new SimpleDatabaseService(this);
        this.eventStore = new EventStore(this.databaseService);
        this.graphAnalyzer = new GraphAnalyzer(this.databaseService);
        
        // 2. Расчетный слой
        this.calculatorRegistry = new RatingCalculatorRegistry();
        this.calculatorRegistry.register(new SimpleAverageCalculator(this.databaseService, this.graphAnalyzer));
        
        // 3. Кэш и Игроки
        this.cacheService = new SimpleCacheService(this);
        this.playerService = new SimplePlayerService(this.eventStore, this.calculatorRegistry);
        // The cache is attached after construction, so this call must stay ahead of anything that
        // uses playerService.
        this.playerService.setCacheService(this.cacheService);

        // 3.5 Награды
        this.rewardManager = new RewardManager(this);

        // 4. Регистрация команд
        if (getCommand("rp") != null) {
            // getCommand returns null when rp is not declared for the plugin, and the guard above
            // skips executor setup in that case.
            getCommand("rp").setExecutor(new RPCommandExecutor(this, this.eventStore, this.playerService));
        }

        // 5. События
        getServer().getPluginManager().registerEvents(new PlayerSessionListener(this.databaseService), this);

        // 5.5 API для модулей и других плагинов
        getServer().getServicesManager().register(EchoRPAPI.class, this, this, ServicePriority.Normal);

        // 6. Модули (последними)
        File modulesDir = new File(getDataFolder(), "modules");
        // Created after the API is registered, so modules loaded here can look up EchoRPAPI in the
        // services manager.
        this.moduleManager = new SimpleModuleManager(this, modulesDir);
        this.moduleManager.loadModules();

        String dbStatus = databaseService.isConnected() ? "Connected" : "Disconnected";
        // The message key is resolved for the fixed ru_RU locale.
        getServer().getConsoleSender().sendMessage(localeService.t("core.starting", "ru_RU"));
        getLogger().info("[ObtaLor] Database status: " + dbStatus);
    }

    @Override
    public RatingService getRatingService() {
        // The player service also serves as the RatingService implementation.
        return playerService;
    }

    @Override
    public CacheService getCacheService() {
        return cacheService;
    }

    @Override
    public ModuleProvider getModuleProvider() {
        return moduleManager;
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped partway; modules are disabled before the
        // database closes, so their shutdown can still reach it.
        if (moduleManager != null) {
            moduleManager.disableModules();
        }
        if (databaseService != null) {
            databaseService.close();
        }
    }
}
