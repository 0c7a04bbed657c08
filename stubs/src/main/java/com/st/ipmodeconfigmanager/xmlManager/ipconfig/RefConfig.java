/* Stand-in for the pack-creator config library, not the real library: a configuration of a
 * config file (<RefConfig Name Mode>), one per mode. */
package com.st.ipmodeconfigmanager.xmlManager.ipconfig;

/**
 * A configuration, tied to one mode.
 */
public class RefConfig {

  private final String name;
  private final String mode;

  /**
   * @param name the configuration name
   * @param mode the name of its mode
   */
  public RefConfig(String name, String mode) {
    this.name = name == null ? "" : name;
    this.mode = mode == null ? "" : mode;
  }

  /** @return the name */
  public String getName() {
    return name;
  }

  /** @return the name of its mode */
  public String getMode() {
    return mode;
  }
}
