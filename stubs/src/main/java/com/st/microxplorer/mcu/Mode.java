/* Stand-in for the host application's IP mode, not the real host: a mode shown and set in the configuration. */
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

/**
 * A mode of an IP. A father mode (the IP itself) holds the sub modes; a sub mode is visible when
 * the configuration shows it, and set when it is enabled. Showing a mode enables it; hiding it
 * disables it.
 */
public class Mode {

  private final String name;
  private final Mode parent;
  final List<Mode> subModes = new ArrayList<>();
  boolean visible;
  private boolean set;

  /**
   * @param name the name of the mode
   * @param parent the father mode, null for a father mode
   */
  public Mode(String name, Mode parent) {
    this.name = name;
    this.parent = parent;
    if (parent != null) {
      parent.subModes.add(this);
    }
  }

  /** @return the user name */
  public String getName() {
    return name;
  }

  /** @return the internal name, the same as the user name in the stand-in */
  public String getInternalName() {
    return name;
  }

  /** @return true for the father mode of an IP */
  public boolean isFatherMode() {
    return parent == null;
  }

  /**
   * @param subName a sub mode name
   * @return that sub mode, null when none
   */
  public Mode getSubMode(String subName) {
    for (Mode mode : subModes) {
      if (mode.name.equals(subName)) {
        return mode;
      }
    }
    return null;
  }

  /** @return the father mode, null for a father mode */
  public Mode getParentMode() {
    return parent;
  }

  /**
   * Shows and enables the mode, or hides and disables it.
   * @param visible true to show it
   */
  public void setModeVisible(boolean visible) {
    this.visible = visible;
    this.set = visible;
  }

  /** Disables this mode and all its sub modes; they stay visible. */
  public void disableAll() {
    set = false;
    for (Mode mode : subModes) {
      mode.disableAll();
    }
  }

  /** @return true when the mode is enabled in the MCU configuration */
  public boolean isSet() {
    return set;
  }

  /**
   * Enables or disables the mode, as the user does in the configuration.
   * @param on true to enable
   */
  void setEnabled(boolean on) {
    set = on;
  }
}
