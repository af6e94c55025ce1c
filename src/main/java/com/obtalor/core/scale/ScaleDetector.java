/*
 * Picks a server scale from the processor count and the JVM heap limit.
 */
package com.obtalor.core.scale;

public class ScaleDetector {

    public enum ServerScale {
        STANDALONE, MEDIUM, CLUSTER
    }

    public ServerScale detect() {
        int processors = Runtime.getRuntime().availableProcessors();
        // Heap limit in MiB: 2 cores and 2048 MiB give STANDALONE, 2 cores with 4096 MiB give
        // MEDIUM, and 12 cores give CLUSTER whatever the memory.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;

        // Определяем масштаб на основе доступных ресурсов
        if (processors <= 2 && maxMemory <= 2048) {
            return ServerScale.STANDALONE;
        } else if (processors <= 8) {
            return ServerScale.MEDIUM;
        } else {
            return ServerScale.CLUSTER;
        }
    }
}
