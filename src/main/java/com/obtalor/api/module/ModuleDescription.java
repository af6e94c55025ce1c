/*
 * Value describing a module: name, version, entry class, hard and soft dependency names, libraries
 * and whether it may be reloaded. Lombok generates getters, toString, equals and hashCode over all
 * seven fields. The hand-written builder collects the values and hands them to the package-private
 * constructor in build.
 */
package com.obtalor.api.module;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Lombok getter naming applies, so the boolean field reloadable is read with isReloadable().
 */
@Getter
@ToString
@EqualsAndHashCode
public final class ModuleDescription {
    private final String name;
    private final String version;
    private final String mainClass;
    private final List<String> depends;
    private final List<String> softDepends;
    private final List<String> libraries;
    private final boolean reloadable;

    /**
     * Package-private, so code outside this package must use builder(). The lists are stored by
     * reference, so later changes to a caller's list show through this description.
     */
    ModuleDescription(String name, String version, String mainClass, List<String> depends, List<String> softDepends, List<String> libraries, boolean reloadable) {
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
        this.depends = depends;
        this.softDepends = softDepends;
        this.libraries = libraries;
        this.reloadable = reloadable;
    }

    public static ModuleDescriptionBuilder builder() {
        return new ModuleDescriptionBuilder();
    }

    /**
     * Mutable builder: each setter overwrites the previous value and returns this for chaining.
     */
    public static class ModuleDescriptionBuilder {
        private String name;
        private String version;
        private String mainClass;
        private List<String> depends;
        private List<String> softDepends;
        private List<String> libraries;
        /**
         * Fields that are never set keep Java defaults, null for the strings and lists and false
         * for reloadable, and build passes them through unchanged.
         */
        private boolean reloadable;

        ModuleDescriptionBuilder() {
        }

        public ModuleDescriptionBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ModuleDescriptionBuilder version(String version) {
            this.version = version;
            return this;
        }

        public ModuleDescriptionBuilder mainClass(String mainClass) {
            this.mainClass = mainClass;
            return this;
        }

        public ModuleDescriptionBuilder depends(List<String> depends) {
            this.depends = depends;
            return this;
        }

        public ModuleDescriptionBuilder softDepends(List<String> softDepends) {
            this.softDepends = softDepends;
            return this;
        }

        public ModuleDescriptionBuilder libraries(List<String> libraries) {
            this.libraries = libraries;
            return this;
        }

        public ModuleDescriptionBuilder reloadable(boolean reloadable) {
            this.reloadable = reloadable;
            return this;
        }

        /**
         * Can be called repeatedly; each call creates a new description from the current values,
         * and all results share the same list references.
         */
        public ModuleDescription build() {
            return new ModuleDescription(this.name, this.version, this.mainClass, this.depends, this.softDepends, this.libraries, this.reloadable);
        }

        @Override
        public String toString() {
            return "ModuleDescription.ModuleDescriptionBuilder(name=" + this.name + ", version=" + this.version + ", mainClass=" + this.mainClass + ", depends=" + this.depends + ", softDepends=" + this.softDepends + ", libraries=" + this.libraries + ", reloadable=" + this.reloadable + ")";
        }
    }
}
