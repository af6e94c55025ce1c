// Stand-in for the Paper API's ServicePriority: only the value the plug-in uses.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
