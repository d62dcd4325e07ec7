// Stand-in de l'API Paper (io.papermc.paper.plugin.configuration.PluginMeta), pas la vraie.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
