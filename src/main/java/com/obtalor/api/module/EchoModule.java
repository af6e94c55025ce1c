/*
 * Lifecycle and identity contract for a loadable module, with an injectable logger.
 */
package com.obtalor.api.module;

import java.util.logging.Logger;

public interface EchoModule {
    void onEnable();
    void onDisable();

    String getName();
    String getVersion();

    void setLogger(Logger logger);
    Logger getLogger();
}
