/* Stand-in for the pack-creator mode library, not the real library: a mode of a mode file
 * (<RefMode Name> with its <Parameter> and <BspDependency> children), linked in memory to its
 * configurations. */
package com.st.ipmodeconfigmanager.xmlManager.ipmode;

import com.st.ipmodeconfigmanager.xmlManager.ipconfig.RefConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A mode: its parameters, its board support dependencies and its configurations.
 */
public class RefMode {

  private final String name;
  private final List<Parameter> parameters = new ArrayList<>();
  private final List<BspDependency> bspDependencies = new ArrayList<>();
  private final List<RefConfig> configs = new ArrayList<>();

  /**
   * @param name the mode name
   */
  public RefMode(String name) {
    this.name = name == null ? "" : name;
  }

  /** @return the name */
  public String getName() {
    return name;
  }

  /** @return the live list of its parameters */
  public List<Parameter> getParameters() {
    return parameters;
  }

  /** @return the live list of its board support dependencies */
  public List<BspDependency> getBspDepencyList() {
    return bspDependencies;
  }

  /** @return the live list of its configurations */
  public List<RefConfig> getConfigList() {
    return configs;
  }

  /**
   * @param index the index of the configuration
   * @return that configuration of the mode
   * @throws IndexOutOfBoundsException when the mode has no such configuration
   */
  public RefConfig getConfigForMode(int index) {
    return configs.get(index);
  }

  @Override
  public String toString() {
    return name;
  }
}
