/*
 * Start and shutdown tests: startup messages and locale files, registration of the plug-in as the
 * EchoRPAPI service, rp top on an empty database, first-join storage, and module loading from
 * jars.
 */
package com.obtalor.core;

import com.obtalor.api.EchoRPAPI;
import com.obtalor.api.module.EchoModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginStartTest {

    @Test
    void startConnectsTheDatabaseAndAnswersRp(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            assertTrue(run.console().contains("ObtaLor запускается..."));
            assertTrue(run.console().contains("Database status: Connected"));
            assertTrue(Files.exists(folder.resolve("plugins/ObtaLorCore/locales/zh_CN.yml")));
            // The plug-in object itself is the registered EchoRPAPI provider.
            assertSame(run.plugin, run.server.getServicesManager().load(EchoRPAPI.class));
            run.type("rp top");
            assertTrue(run.console().contains("=== 🏆 Hall of Fame: GENERAL ===\nNo ratings yet."));
        }
    }

    @Test
    void joinStoresTheFirstJoinOnce(@TempDir Path folder) throws Exception {
        String steve = uuid("Steve");
        String alex = uuid("Alex");
        try (ServerRun run = new ServerRun(folder)) {
            // Alex's row is 15 days old before he joins, so the join must not overwrite it.
            run.sql("INSERT INTO rp_first_joins VALUES (?, ?)", alex, Timestamp.from(Instant.now().minus(15, ChronoUnit.DAYS)));
            run.type("join Steve", "join Alex");
            // run.sql queues behind the join inserts, so they have run by the time Steve's single
            // row is counted.
            assertEquals(1, run.sql("SELECT COUNT(*) FROM rp_first_joins WHERE player_uuid = ?", steve));
            // The stored time lies 15 days plus the elapsed test time in the past, and whole-day
            // truncation gives 15.
            assertEquals(15, run.plugin.getDatabaseService().getPlayerAgeInDays(alex));
        }
    }

    @Test
    void modulesLoadPastABrokenJarAndStopBeforeTheDatabase(@TempDir Path folder) throws Exception {
        Path modules = Files.createDirectories(folder.resolve("plugins/ObtaLorCore/modules"));
        // The main class named for this module does not exist. The test expects it to be logged
        // and skipped while the other jar still loads.
        moduleJar(modules.resolve("a-broken.jar"), "Broken", "no.such.Module");
        moduleJar(modules.resolve("b-test.jar"), "Test", TestModule.class.getName());
        // Not opened in try-with-resources, because close is called partway through to check
        // shutdown order.
        ServerRun run = new ServerRun(folder);
        assertTrue(run.console().contains("Failed to load module a-broken.jar"));
        assertTrue(run.plugin.getModuleProvider().getModule("Test").get() instanceof TestModule);
        assertTrue(run.plugin.getModuleProvider().getModule("Broken").isEmpty());
        assertEquals(1, run.plugin.getModuleProvider().getEnabledModules().size());

        run.close();
        // onDisable saw a connected database, so modules are stopped before the database closes;
        // afterwards it reports disconnected.
        assertEquals(List.of("enable", "disable while connected"), TestModule.calls);
        assertFalse(run.plugin.getDatabaseService().isConnected());
    }

    private static void moduleJar(Path jar, String name, String main) throws Exception {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("module.yml"));
            // module.yml gives the module's main class, name and version.
            out.write(("main: " + main + "\nname: " + name + "\nversion: '1.0'\n").getBytes(UTF_8));
        }
    }

    static String uuid(String playerName) {
        // The name-based UUID of "OfflinePlayer:" plus the name, the form Bukkit uses for offline
        // players. The tests compare it with the UUIDs stored for joined players.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(UTF_8)).toString();
    }

    /**
     * Public and static so the module loader can instantiate it from the class name in module.yml.
     * The static calls list records what the loader did.
     */
    public static class TestModule implements EchoModule {
        static final List<String> calls = new CopyOnWriteArrayList<>();
        private Logger logger;

        @Override
        public void onEnable() {
            calls.add("enable");
        }

        @Override
        public void onDisable() {
            // Looks up the API through the static Bukkit accessor at disable time and records
            // whether the database was still open.
            EchoRPAPI api = Bukkit.getServicesManager().load(EchoRPAPI.class);
            calls.add(api.getDatabaseService().isConnected() ? "disable while connected" : "disable after close");
        }

        @Override
        public String getName() {
            return "Test";
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public void setLogger(Logger logger) {
            this.logger = logger;
        }

        @Override
        public Logger getLogger() {
            return logger;
        }
    }
}
