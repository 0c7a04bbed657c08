/* Stand-in for the host application's main panel, not the real host: its plug-in registry. */
package com.st.microxplorer.maingui;

import com.st.microxplorer.plugin.PluginView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The host's main panel: holds the plug-ins by name.
 */
public class MainPanel {

  private static final Logger LOGGER = Logger.getLogger(MainPanel.class);

  private final Map<String, PluginView> plugins = new ConcurrentHashMap<>();

  /**
   * @return true when the host runs inside an IDE; the stand-in host always runs on its own
   */
  public static boolean IsUsedInEclipse() {
    return false;
  }

  /**
   * Registers a plug-in under its name, replacing one of the same name.
   * @param plugin the plug-in
   */
  public void addPlugin(PluginView plugin) {
    LOGGER.debug("plug-in registered: " + plugin.getName());
    plugins.put(plugin.getName(), plugin);
  }

  /**
   * @param name the plug-in name
   * @return the plug-in, null when none has that name
   */
  public PluginView getPlugin(String name) {
    return plugins.get(name);
  }
}
