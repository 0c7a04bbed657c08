package com.st.microxplorer.plugins.thirdparty.util;

import org.apache.log4j.Logger;

/**
 * Provide access to shared internal services
 */
public final class SharedServices {

  private static final Logger LOGGER = Logger.getLogger(SharedServices.class);
  /**
   * Read once at class load; changing the variable or property later has no effect for this run.
   */
  private static final boolean ADVANCED_MODE_ENABLED = getAdvancedModeEnabled();

  /** Utility class, no instances */
  private SharedServices() {
  }

  /**
   * Return the Advanced Mode status (Enabled/Disabled)
   *
   * @return true if Advanced Mode is enabled
   */
  public static boolean isAdvancedModeEnabled() {
    return ADVANCED_MODE_ENABLED;
  }

  /**
   * Retrieve (once) the status of the Advanced Mode
   *
   * The Advanced Mode is enabled (False by default) :
   * <ul>
   * <li>With the "TP_ADVANCED_MODE=on" system variable/Java property
   * <li>The "TP_ADVANCED_MODE" variable is stored once in the "ADVANCED_MODE_ENABLED" boolean,
   * </ul>
   *
   * @return the current status of the Advanced Mode
   */
  private static boolean getAdvancedModeEnabled() {
    boolean enabled = false;
    String expertMode;

    // First identify if TP_ADVANCED_MODE is defined in system variable or Java property
    expertMode = System.getenv("TP_ADVANCED_MODE");
    // The environment variable wins over the Java property when both are set.
    if (expertMode == null) {
        expertMode = System.getProperty("TP_ADVANCED_MODE");
    }
    if (expertMode == null) {
      LOGGER.debug("TP_ADVANCED_MODE is null");
      enabled = false;
    } else {
      LOGGER.debug("TP_ADVANCED_MODE " + expertMode);
      // Only "on" in any case enables the mode; any other value, including an empty string, leaves
      // it off.
      enabled = expertMode.equalsIgnoreCase("on");
    }

    return enabled;
  }
}
