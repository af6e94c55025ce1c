/*
 * Looks up modules by name and lists the ones currently enabled.
 */
package com.obtalor.api.module;

import java.util.Collection;
import java.util.Optional;

public interface ModuleProvider {
    Optional<EchoModule> getModule(String name);
    Collection<EchoModule> getEnabledModules();
}
