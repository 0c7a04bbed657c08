package com.st.microxplorer.plugins.thirdparty;

import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.ThirdPartySw;

import org.apache.log4j.Logger;

/**
 * Keeps the semaphores of the third-party IPs of one MCU in step with their parameters: each IP
 * holds one semaphore per component parameter whose value selects that component.
 */
public class ThirdPartyMcuManager implements ThirdPartyMcuManagerInterface {

  private static final Logger LOGGER = Logger.getLogger(ThirdPartyMcuManager.class);

  private final Mcu mcu;

  /**
   * @param mcu the MCU whose third-party IPs are managed, for the whole life of this manager
   */
  public ThirdPartyMcuManager(Mcu mcu) {
    this.mcu = mcu;
  }

  /**
   * Sets, on every third-party IP of the MCU, one semaphore per component parameter (condition
   * parameters excluded) whose value selects the component, that is neither "false" nor "disable".
   */
  @Override
  public void setSemaphores() {
    for (ThirdPartySw ip : mcu.getThirdParties()) {
      for (RefParameter refParameter : ip.getAllRefParameters()) {
        final String paramName = refParameter.getName();
        // "CONDITION" anywhere in the name, case-sensitive, excludes the parameter. A missing
        // value comes back as the null default, which does not select.
        if (!paramName.contains("CONDITION") && isSelecting(ip.getParameterValue(paramName, null))) {
          LOGGER.debug("Set semaphore " + paramName + " on " + ip.getName());
          // Semaphores are only added here. A parameter that no longer selects keeps its semaphore
          // until resetSemaphores runs.
          ip.setSemaphore(paramName);
        }
      }
    }
  }

  /**
   * Clears the semaphores of every third-party IP of the MCU.
   */
  @Override
  public void resetSemaphores() {
    for (ThirdPartySw ip : mcu.getThirdParties()) {
      LOGGER.debug("Reset semaphores of " + ip.getName());
      ip.clearSemaphores();
    }
  }

  private static boolean isSelecting(String value) {
    // Case-insensitive comparison. Null or "" do not select; any other value than false or disable
    // does.
    return value != null && !value.isEmpty() && !value.equalsIgnoreCase("false")
        && !value.equalsIgnoreCase("disable");
  }
}
