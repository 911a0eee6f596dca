// Stand-in for the Bukkit API, not the real one.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
