/*
 * Entry point exposing rating, database, cache and module services, implemented by the core plugin
 * and registered with Bukkit's services manager.
 */
package com.obtalor.api;

import com.obtalor.api.module.ModuleProvider;
import com.obtalor.api.service.CacheService;
import com.obtalor.api.service.DatabaseService;
import com.obtalor.api.service.RatingService;

public interface EchoRPAPI {
    RatingService getRatingService();
    DatabaseService getDatabaseService();
    CacheService getCacheService();
    ModuleProvider getModuleProvider();
}
