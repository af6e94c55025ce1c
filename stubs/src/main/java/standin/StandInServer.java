// Stand-in for the Paper server, not a Minecraft server: it loads one plug-in jar, runs its
// commands, events and tasks, and reads typed console lines until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Typed lines: "join &lt;player&gt;", "&lt;player&gt; /&lt;command&gt; [args]", "&lt;command&gt; [args]" at the
 * console, and "stop". Plug-ins keep their data in plugins/&lt;name&gt; under the server's folder.
 */
public class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool();
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread, asyncThreads);
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new Console();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) continue;
            try {
                server.type(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }

    /**
     * Reads plugin.yml from the jar (or class folder), creates its main class and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), UTF_8)) {
            description = new Yaml().load(reader);
        }
        String name = String.valueOf(description.get("name"));
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((label, properties) -> commands.put(label.toLowerCase(), new PluginCommand(String.valueOf(properties.get("usage")))));

        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new File(folder, "plugins/" + name), logger, commands);
        // A failing onEnable ends the load with its exception; Paper logs it and disables the
        // plug-in.
        onMainThread(plugin::onEnable);
        return plugin;
    }

    /**
     * Runs one typed line on the main server thread and waits for it.
     */
    public void type(String line) {
        String[] words = line.trim().split("\\s+", 2);
        onMainThread(() -> {
            if (words[0].equals("join") && words.length == 2) {
                Player player = new StandInPlayer(words[1]);
                players.put(words[1], player);
                // Printed before handlers run and fixed; Paper sends the event's join message
                // after them, which handlers may change.
                out.println(words[1] + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            } else if (players.containsKey(words[0]) && words.length == 2 && words[1].startsWith("/")) {
                dispatchCommand(players.get(words[0]), words[1].substring(1));
            } else {
                dispatchCommand(console, line.trim());
            }
        });
    }

    /**
     * Disables the plug-in, drops its listeners and ends the server's threads.
     */
    public void stop() {
        onMainThread(plugin::onDisable);
        HandlerList.unregisterAll();
        mainThread.shutdownNow();
        asyncThreads.shutdown();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        // Only commands from plugin.yml are known here; Paper also has built-in ones.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        // No permission check comes first, and an executor's exception reaches the caller; Paper
        // checks the command's permission and wraps failures in a CommandException.
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            // Sent as written; Paper puts the label in place of <command> and skips an empty
            // usage.
            sender.sendMessage(command.getUsage());
        }
        return true;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    private void onMainThread(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints what it receives as plain text, colour codes left out.
     */
    private class Sender implements CommandSender {
        private final String prefix;

        Sender(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void sendMessage(String message) {
            out.println(prefix + message.replaceAll("§.", ""));
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    private class Console extends Sender implements ConsoleCommandSender {
        Console() {
            super("");
        }
    }

    /**
     * A player's UUID comes from its name, so it is the same on every run.
     */
    private class StandInPlayer extends Sender implements Player {
        private final UUID uuid;

        StandInPlayer(String name) {
            super("[" + name + "] ");
            // Matches an offline-mode server; in online mode Paper uses the player's account UUID.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }
    }
}
