// Part of the stand-in for the Paper server: the Paper API members TorveDex calls.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
    List<String> getPluginSoftDependencies();
}
