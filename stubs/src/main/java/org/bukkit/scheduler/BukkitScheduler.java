// Stand-in for the Paper API's BukkitScheduler: the main server thread and async workers.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final long MILLIS_PER_TICK = 50;

    private final ScheduledExecutorService mainThread;
    private final ExecutorService asyncThreads;

    public BukkitScheduler(ScheduledExecutorService mainThread, ExecutorService asyncThreads) {
        this.mainThread = mainThread;
        this.asyncThreads = asyncThreads;
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.execute(logged(task));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        mainThread.schedule(logged(task), delayTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncThreads.execute(logged(task));
    }

    /**
     * A failing task is reported and the thread goes on, as on a server.
     */
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }
}
