/* Stand-in for the host application's software pack description, not the real host. */
package com.st.microxplorer.mcu;

import java.util.Collection;

/**
 * Description of a software pack IP by mode, as a plug-in gives it to the host.
 */
public interface SwPackDescription {

  /**
   * @param modeName the mode name
   * @return its description, null when none
   */
  SwPackModeDescription getModeDescription(String modeName);

  /** @return every mode description */
  Collection<SwPackModeDescription> getModeDescriptions();

  /**
   * @param modeName the mode name
   * @param internalModeName the mode internal name
   * @param component the first component of the mode
   * @return the new mode description
   */
  SwPackModeDescription addModeDescription(String modeName, String internalModeName, Object component);

  /** Removes every mode description. */
  void removeAllModes();
}
